/**
 * tradable starts true, so items can be traded unless it is cleared.
 */
public class ItemTemplate {
   public int tier;
   public int requiredContribution;
   public int category;
   public String itemName;
   public int[][] requirements;
   public int maxStack;
   public byte itemType;
   public int requiredLevel;
   public int minLevel;
   public int weight;
   public int basePrice;
   public int durability;
   public int sellPrice;
   public boolean tradable = true;
   public int[][] recipes;
}
