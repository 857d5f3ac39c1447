package app.model;

/**
 * A material and the other names users may search it by, as the synonyms endpoint sends them.
 */
public class Synonym {
    public String material;
    public String[] synonyms;
}
