package text;

/**
 * Takes the value of a successful Result.
 */
public interface SuccessConsumer<T> {

    void accept(T value);
}
