package app.model;

/**
 * A recycling category and the materials (subcategories) it holds, as the materials endpoint
 * sends them.
 */
public class Recyclable {
    public String category;
    public String[] items;
}
