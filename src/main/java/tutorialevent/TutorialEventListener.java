package tutorialevent;

/**
 * Receives the events of the tutorial pages; the tutorial activity implements it.
 */
public interface TutorialEventListener {
    void dispatchEvent(TutorialEvent event);
}
