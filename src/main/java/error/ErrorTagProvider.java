package error;

/**
 * An error that names itself with a short tag, such as "YC-LOGIN-101", for reports and logs.
 */
public interface ErrorTagProvider {
    String getErrorTag();
}
