package so.plotline.insights.Helpers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The reward ids the user has been given in this session (REWARD step actions).
 */
public class IdentifierStore {
    private static IdentifierStore instance;
    /**
     * Insertion order is kept and a repeated id is stored once; null and empty ids are never
     * added.
     */
    public final Set<String> userRewardIds = new LinkedHashSet<>();

    public static synchronized IdentifierStore getInstance() {
        if (instance == null) {
            instance = new IdentifierStore();
        }
        return instance;
    }

    public synchronized void addUserRewardId(String userRewardId) {
        if (userRewardId != null && !userRewardId.isEmpty()) {
            userRewardIds.add(userRewardId);
        }
    }
}
