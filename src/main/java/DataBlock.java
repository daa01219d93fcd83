/**
 * Generic record whose constructors each fill a different subset of the same fields and always set
 * kind; fields a constructor does not touch keep their zero, false or null defaults. Several
 * constructors store one value parameter in slot, extra, level, flags or count depending on kind,
 * so readers must check kind to know which field holds it.
 */
public class DataBlock {
   String name;
   String description;
   String[] names;
   int[] values;
   int[][] table;
   int start;
   int end;
   int count;
   int kind;
   int level;
   int slot;
   int extra;
   int flags;
   int mode;
   boolean enabled;

   public DataBlock() {
   }

   public DataBlock(int kind) {
      this.kind = kind;
   }

   public DataBlock(int level, int kind) {
      this.level = level;
      this.kind = kind;
   }

   public DataBlock(String name, int kind) {
      this.name = name;
      this.kind = kind;
   }

   public DataBlock(int table[][], int kind) {
      this.table = table;
      this.kind = kind;
   }

   /**
    * Kind 10 puts value in slot; any other kind puts it in extra.
    */
   public DataBlock(int level, int value, int kind) {
      this.level = level;
      if(kind == 10) {
         this.slot = value;
      } else {
         this.extra = value;
      }

      this.kind = kind;
   }

   public DataBlock(String name, int level, int kind) {
      this.level = level;
      this.name = name;
      this.kind = kind;
   }

   public DataBlock(String names[], int values[], int kind) {
      this.names = names;
      this.values = values;
      this.kind = kind;
   }

   public DataBlock(int level, String name, int values[], int kind) {
      this.level = level;
      this.name = name;
      this.values = values;
      this.kind = kind;
   }

   /**
    * For example, new DataBlock(3, 9, 5, 15) sets start 3, end 9 and flags 5. Kinds 14, 46 and 56
    * put value in level, and any other kind puts it in slot.
    */
   public DataBlock(int start, int end, int value, int kind) {
      this.start = start;
      this.end = end;
      this.kind = kind;
      if(kind == 14 || kind == 46 || kind == 56) {
         this.level = value;
      } else if(kind == 15 || kind == 17) {
         this.flags = value;
      } else {
         this.slot = value;
      }

   }

   public DataBlock(boolean enabled, String description, int count, int kind) {
      this.enabled = enabled;
      this.description = description;
      this.count = count;
      this.kind = kind;
   }

   /**
    * Kind 48 stores value as flags; every other kind stores it as count.
    */
   public DataBlock(int level, int start, int end, int value, int kind) {
      this.level = level;
      this.start = start;
      this.end = end;
      if(kind == 48) {
         this.flags = value;
      } else {
         this.count = value;
      }

      this.kind = kind;
   }

   public DataBlock(int mode, int level, int flags, int start, int end, int kind) {
      this.mode = mode;
      this.level = level;
      this.flags = flags;
      this.start = start;
      this.end = end;
      this.kind = kind;
   }
}
