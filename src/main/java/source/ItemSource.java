package source;

/**
 * The source that app.sync2.ItemStore reads names, labels and values from. It declares no
 * members.
 */
public interface ItemSource {
}
