/*
 * Renders an object as its simple class name followed by its entry values in braces,
 * comma-separated. Entries form a linked list after an empty head; tail starts at head and is
 * public, so entries are linked on from outside.
 */
package app.runner;

/** Builds an object's toString: its simple class name, then the values of its entries. */
public final class ToStringHelper {
    private final String className;
    private final ToStringEntry head = new ToStringEntry();
    public ToStringEntry tail = head;

    private ToStringHelper(String className) {
        this.className = className;
    }

    public static ToStringHelper of(Object obj) {
        return new ToStringHelper(obj.getClass().getSimpleName());
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(className).append('{');
        String separator = "";
        for (ToStringEntry entry = head.next; entry != null; entry = entry.next) {
            out.append(separator).append(entry.value);
            separator = ", ";
        }
        return out.append('}').toString();
    }
}
