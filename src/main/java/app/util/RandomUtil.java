package app.util;

public class RandomUtil {
    /**
     * @param sum 大于0
     * @return [0, sum)
     */
    public static int randomInt(int sum) {
        // sum must be positive. The result lies in [0, sum), e.g. 0 to 9 for sum 10.
        return (int) (Math.random() * sum);
    }
}
