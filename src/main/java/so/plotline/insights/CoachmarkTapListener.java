package so.plotline.insights;

/**
 * Told when the user taps a shown coachmark outside its content; shouldRemoveCoachmark says
 * whether the tap should remove it.
 */
public interface CoachmarkTapListener {
    void onBackdropTapped(boolean shouldRemoveCoachmark);
}
