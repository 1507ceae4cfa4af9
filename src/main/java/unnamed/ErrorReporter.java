/*
 * Keeps plugin failures from reaching callers by printing them to standard error with a fixed
 * prefix, so a catch block can report and carry on.
 */
package unnamed;

/**
 * Where the Youbora plugin reports what went wrong inside it; it never throws to the player.
 */
final class ErrorReporter {

    private ErrorReporter() {
    }

    static void report(Exception e) {
        System.err.println("Youbora: " + e);
    }
}
