/**
 * Byte constants naming the three sign values negative, zero, positive.
 */
public class SignConstants {
    public static final byte NEGATIVE = -1;
    public static final byte ZERO = 0;
    public static final byte POSITIVE = 1;
}
