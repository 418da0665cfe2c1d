package kotlin.jvm.internal;

import app.runner.ToStringEntry;

/** Builds an object's toString: its simple class name, then the values of its entries. */
public final class i_2 {
    private final String className;
    private final ToStringEntry head = new ToStringEntry();
    public ToStringEntry tail = head;

    private i_2(String className) {
        this.className = className;
    }

    public static i_2 r(Object obj) {
        return new i_2(obj.getClass().getSimpleName());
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
