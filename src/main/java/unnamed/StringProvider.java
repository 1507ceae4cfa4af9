/*
 * Supplies three strings on demand through primary, secondary and tertiary getters.
 */
package unnamed;

public interface StringProvider {
    String getPrimary();

    String getSecondary();

    String getTertiary();
}
