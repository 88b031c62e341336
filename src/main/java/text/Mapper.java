package text;

/**
 * Turns one value into another; Result.map applies it to a successful value.
 */
public interface Mapper<T, R> {

    R apply(T input);
}
