/*
 * Plain holder for a size and five text fields, with no behavior.
 */
package unnamed;

public final class DataRecord {
    public int width;
    public int height;
    public String label;
    public String text;
    public String tag;
    public String path;
    public String name;
}
