/**
 * Holds one record of public fields and has no methods; callers fill and read the fields directly,
 * and only useCount starts non-zero.
 */
public class UnitTemplate {
    public String name;
    public int type;
    public int levelLimit;
    public int tier;
    public int showId;
    public int price;
    public int contribution;
    public int[] bonus;
    public String intro;
    /**
     * useCount defaults to 1 when not set.
     */
    public int useCount = 1;
    public int typeIndex;
    public int itemIndex;
    public int imageIndex;
}
