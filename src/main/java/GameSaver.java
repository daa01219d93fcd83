/*
 * Turns game state into record-store bytes through one shared buffer and write cursor, and reads
 * it back with the matching readers. saveGame and loadGame handle a single global record of flags
 * and per-slot play times. saveGameSlot and loadGameSlot handle one record per slot, in a store
 * named from the slot number. Each save fills a fresh 10000-byte buffer, then adds record 1 if the
 * store is empty or overwrites it. Because buffer and offset are fields that every method shares,
 * calls must not interleave. Each loader must also read fields in exactly the order, and under the
 * same conditions, that its saver wrote them.
 */
import javax.microedition.rms.RecordStore;

public class GameSaver {
   GameScreen game;
   MainCanvas menu;
   /**
    * Scratch array shared by all methods: savers allocate it fresh, and loaders replace it with
    * the stored record's bytes.
    */
   byte[] buffer = null;
   /**
    * Next byte position for the read and write helpers; each helper advances it past the bytes it
    * handled.
    */
   int offset = 0;

   public GameSaver(GameScreen game, MainCanvas menu) {
      this.game = game;
      this.menu = menu;
      this.offset = 0;
   }

   /**
    * The global record holds five flags, the flag value, the quick-save unlock, then one presence
    * flag per menu slot followed by its time in seconds.
    */
   public void saveGame(int slot) {
      // slot is used only to refresh that slot's time label; the record itself covers every entry
      // in menu.slotLabels.
      try {
         this.buffer = null;
         // A write past 10000 bytes throws, landing in the catch before any record is stored.
         this.buffer = new byte[10000];
         this.offset = 0;
         this.writeBoolean(GameFlags.flag1);
         this.writeBoolean(GameFlags.flag2);
         this.writeBoolean(GameFlags.flag3);
         this.writeBoolean(GameFlags.flag4);
         this.writeBoolean(GameFlags.flag5);
         this.writeInt(GameFlags.flagValue);
         this.writeBoolean(GameFlags.quickSaveUnlocked);
         // Passing true creates the store on first use, which is why an empty store has to be
         // handled below.
         RecordStore rs = RecordStore.openRecordStore(String.valueOf(MainCanvas.gameName).concat("GameStore"), true);
         // Adds the elapsed whole seconds since the last frame plus one, so every save advances
         // the slot time by at least one.
         this.game.playSeconds += (System.currentTimeMillis() - this.game.lastCountTime) / 1000L + 1;
         // Resetting the reference time right after adding the interval keeps the next save from
         // counting the same interval twice.
         this.game.lastCountTime = System.currentTimeMillis();
         // Called before the slot loop, so any label change it makes is included in what gets
         // written.
         this.menu.setTimeLabel(slot, this.game.playSeconds);

         for(int i = 0; i < this.menu.slotLabels.length; ++i) {
            // An empty slot gets only a false presence byte; loadGame relies on that byte to
            // decide whether a time follows.
            if(this.menu.slotLabels[i].equals(MainCanvas.emptySlotLabel)) {
               this.writeBoolean(false);
            } else {
               this.writeBoolean(true);
               int idx1 = 0;
               int idx2 = this.menu.slotLabels[i].indexOf(":", idx1);
               // Labels are parsed as minutes, a colon, then seconds, so "12:34" gives 12 * 60 +
               // 34 = 754. A label without a colon makes indexOf return -1, and substring then
               // throws into the catch.
               this.writeInt(Integer.parseInt(this.menu.slotLabels[i].substring(idx1, idx2)) * 60 + Integer.parseInt(this.menu.slotLabels[i].substring(idx2 + 1, this.menu.slotLabels[i].length())));
            }
         }

         // Only record 1 is ever used, so each save replaces the single record in the store.
         if(rs.getNumRecords() == 0) {
            rs.addRecord(this.buffer, 0, this.offset);
         } else {
            rs.setRecord(1, this.buffer, 0, this.offset);
         }

         rs.closeRecordStore();
         rs = null;
      } catch (Exception e) {
         System.out.println("save game error");
      }

   }

   /**
    * Returns without changes when the store has no record, leaving every flag and label as it was.
    */
   public void loadGame() {
      try {
         RecordStore rs = RecordStore.openRecordStore(String.valueOf(MainCanvas.gameName).concat("GameStore"), true);
         if(rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return;
         }

         this.offset = 0;
         this.buffer = rs.getRecord(1);
         GameFlags.flag1 = this.readBoolean();
         GameFlags.flag2 = this.readBoolean();
         GameFlags.flag3 = this.readBoolean();
         GameFlags.flag4 = this.readBoolean();
         GameFlags.flag5 = this.readBoolean();
         GameFlags.flagValue = this.readInt();
         GameFlags.quickSaveUnlocked = this.readBoolean();
         // hardMode is set from the first flag on every load.
         GameFlags.hardMode = GameFlags.flag1;

         for(int i = 0; i < this.menu.slotLabels.length; ++i) {
            // Slots whose presence byte is false keep their current label; only present slots
            // receive a time.
            boolean flag = this.readBoolean();
            if(flag) {
               int seconds = this.readInt();
               this.menu.setTimeLabel(i, seconds);
            }
         }

         rs.closeRecordStore();
         rs = null;
      } catch (Exception e) {
         System.out.println("load game error");
      }

   }

   /**
    * playdata is both the slot index and part of the store name. The value 99 writes a reduced
    * record: it skips the global save, the position and scene, the contribution-to-buff sections,
    * the quick-slot block and the success dialog.
    */
   public void saveGameSlot(int playdata) {
      // The global save runs first and uses the same buffer and offset, which is why both are
      // reset again right after.
      if(playdata != 99) {
         this.saveGame(playdata);
      }

      RecordStore rs = null;
      try {
         this.buffer = null;
         this.buffer = new byte[10000];
         this.offset = 0;
         // For example, slot 2 opens the store named gameName followed by "Game2".
         rs = RecordStore.openRecordStore(String.valueOf((new StringBuffer(String.valueOf(MainCanvas.gameName))).append("Game").append(playdata)), true);
         // stateCount leads every slot record, including the reduced one for 99.
         this.writeInt(MainCanvas.stateCount);
         if(playdata != 99) {
            this.writeInt(this.game.player.posX);
            this.writeInt(this.game.player.posY);
            this.writeInt(this.game.player.getDirection());
            this.writeInt(GameScreen.currentScene);
         }

         // Written without a length prefix, unlike the vector sections further down.
         for(int j = 0; j < this.game.player.transformSkillIds.length; ++j) {
            this.writeInt(this.game.player.transformSkillIds[j]);
         }

         this.writeBoolean(this.game.applyTriggerFlags);
         this.writeBoolean(this.game.saveBlocked);
         this.writeBoolean(this.game.musicOn);
         this.writeInt(GameScreen.gold);
         this.writeBoolean(this.game.bossFlag);
         this.writeInt(this.game.bossTimer);
         this.writeInt(this.game.player.level);
         this.writeInt(this.game.player.hp);
         this.writeInt(this.game.player.mp);
         this.writeInt(this.game.player.strength);
         this.writeInt(this.game.player.dexterity);
         this.writeInt(this.game.player.constitution);
         this.writeInt(this.game.player.intelligence);
         this.writeInt(this.game.player.freePoints);
         this.writeInt(Stage.bonusHp);
         this.writeInt(Stage.bonusMp);
         this.writeInt(Stage.bonusAttack);
         this.writeInt(Stage.bonusDefense);
         this.writeInt(Stage.bonusStamina);
         this.writeInt(Stage.bonusSpirit);
         this.writeInt(Stage.bonusEvasion);
         int i;
         int[] entry;
         if(playdata != 99) {
            // Fixed-size arrays such as contribution, the task table and the quick slots carry no
            // length. The loader uses each array's current length, so those lengths must match
            // between save and load.
            for(i = 0; i < this.game.contribution.length; ++i) {
               this.writeInt(this.game.contribution[i]);
            }

            // Each variable-length vector is written as a count followed by its entries' fixed
            // fields; effect frames keep two ints per entry.
            i = this.game.effectFrames.size();
            this.writeInt(i);

            for(int k = 0; k < i; ++k) {
               entry = (int[])this.game.effectFrames.elementAt(k);
               this.writeInt(entry[0]);
               this.writeInt(entry[1]);
            }

            // killCounts is stored with its row count, and the loader reallocates the table at
            // that size with two columns per row.
            this.writeInt(this.game.killCounts.length);

            for(int k = 0; k < this.game.killCounts.length; ++k) {
               this.writeInt(this.game.killCounts[k][0]);
               this.writeInt(this.game.killCounts[k][1]);
            }

            // One width and one done flag per task, in table order.
            for(int k = 0; k < TaskConfig.tasks.length; ++k) {
               this.writeInt(TaskConfig.tasks[k].width);
               this.writeBoolean(TaskConfig.tasks[k].done);
            }

            int count = this.game.conditions.size();
            this.writeInt(count);

            for(int k = 0; k < count; ++k) {
               entry = (int[])this.game.conditions.elementAt(k);
               this.writeInt(entry[0]);
               this.writeInt(entry[1]);
               this.writeInt(entry[2]);
            }

            count = this.game.actions.size();
            this.writeInt(count);

            for(int k = 0; k < count; ++k) {
               entry = (int[])this.game.actions.elementAt(k);
               this.writeInt(entry[0]);
               this.writeInt(entry[1]);
            }

            count = this.game.dropRates.size();
            this.writeInt(count);

            for(int k = 0; k < count; ++k) {
               entry = (int[])this.game.dropRates.elementAt(k);
               this.writeInt(entry[0]);
               this.writeInt(entry[1]);
               this.writeInt(entry[2]);
               this.writeInt(entry[3]);
            }

            // Only two fields per buff entry are saved; the loader rebuilds four-field entries
            // with zeros in the last two.
            count = this.game.buffList.size();
            this.writeInt(count);

            for(int k = 0; k < count; ++k) {
               entry = (int[])this.game.buffList.elementAt(k);
               this.writeInt(entry[0]);
               this.writeInt(entry[1]);
            }
         }

         // Everything from here on is written for 99 as well, apart from the quick-slot block
         // further down.
         this.writeInt(this.game.player.skillPoints);
         this.writeInt(this.game.player.totalPoints);
         this.writeInt(this.game.player.baseSkillPoints);
         i = this.game.placedBoxes.size();
         this.writeInt(i);

         for(int k = 0; k < i; ++k) {
            entry = (int[])this.game.placedBoxes.elementAt(k);
            this.writeInt(entry[0]);
            this.writeInt(entry[1]);
            this.writeInt(entry[2]);
            this.writeInt(entry[3]);
         }

         i = this.game.player.inventory.size();
         this.writeInt(i);

         // Each inventory item writes job, level and prereqIds, plus job-dependent extras; the
         // count comes first so the loader knows how many items to rebuild.
         for(int k = 0; k < i; ++k) {
            SkillState skill = (SkillState)this.game.player.inventory.elementAt(k);
            this.writeInt(skill.job);
            this.writeInt(skill.level);
            this.writeInt(skill.prereqIds);
            // Extra fields depend on job: job 0 adds runeIndex, and job 6 adds progress and up to
            // three effects.
            if(skill.job == 0) {
               this.writeInt(skill.runeIndex);
            }

            if(skill.job == 6) {
               this.writeInt(skill.progress);

               for(int j = 0; j < 3; ++j) {
                  this.writeInt(skill.effects[j][0]);
                  // An effect whose first field is 0 writes only that zero, so the record length
                  // varies with how many effect columns are in use.
                  if(skill.effects[j][0] != 0) {
                     this.writeInt(skill.effects[j][2]);
                  }
               }
            }
         }

         int index;
         SkillState stored;
         // Equipment writes one presence byte per slot, so empty slots stay null on load and the
         // array length is not stored.
         for(index = 0; index < this.game.player.equipment.length; ++index) {
            stored = this.game.player.equipment[index];
            if(stored == null) {
               this.writeBoolean(false);
            } else {
               this.writeBoolean(true);
               this.writeInt(stored.job);
               this.writeInt(stored.level);
               this.writeInt(stored.prereqIds);
               if(stored.job == 0) {
                  this.writeInt(stored.runeIndex);
               }

               if(stored.job == 6) {
                  this.writeInt(stored.progress);

                  for(int j = 0; j < 3; ++j) {
                     this.writeInt(stored.effects[j][0]);
                     if(stored.effects[j][0] != 0) {
                        this.writeInt(stored.effects[j][2]);
                     }
                  }
               }
            }
         }

         this.writeInt(this.game.player.currentTask);
         this.writeInt(this.game.player.coins);
         this.writeInt(this.game.player.kills);
         this.writeInt(this.game.player.exp);
         if(playdata != 99) {
            for(index = 0; index < this.game.player.quickSlots.length; ++index) {
               this.writeInt(this.game.player.quickSlots[index]);
            }

            for(index = 0; index < this.game.player.quickSkillSlots.length; ++index) {
               this.writeInt(this.game.player.quickSkillSlots[index][0]);
               this.writeInt(this.game.player.quickSkillSlots[index][1]);
            }

            for(index = 0; index < this.game.player.sideTaskStates.length; ++index) {
               this.writeInt(this.game.player.sideTaskStates[index]);
            }

            this.writeInt(this.game.player.rebirths);
         }

         // Skills follow the same presence pattern: a false byte, or a true byte followed by id,
         // level and timer.
         for(index = 0; index < this.game.player.skills.length; ++index) {
            SkillSlot slot = this.game.player.skills[index];
            if(slot == null) {
               this.writeBoolean(false);
            } else {
               this.writeBoolean(true);
               this.writeInt(slot.skillId);
               this.writeInt(slot.level);
               this.writeInt(slot.timer);
            }
         }

         // The record is stored only after every field has been written, so a failure earlier
         // leaves the previous record in place.
         if(rs.getNumRecords() == 0) {
            rs.addRecord(this.buffer, 0, this.offset);
         } else {
            rs.setRecord(1, this.buffer, 0, this.offset);
         }

         if(playdata != 99) {
            this.game.addDialog("Lưu trữ thành công");
         }

         rs.closeRecordStore();
         rs = null;
      } catch (Exception e) {
         // The printed offset shows how far writing got, which points to the field that failed.
         System.out.println("save game error :".concat(String.valueOf(this.offset)));
         try {
            // rs is still null if opening the store failed; an error while closing is ignored.
            if(rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeError) {
         }
      }

   }

   /**
    * Returns false for an empty label, an empty store or any read error, and true once every field
    * is restored.
    */
   public boolean loadGameSlot(int playdata) {
      if(playdata != 99) {
         // This check runs before the store is opened, so an empty slot never opens or creates
         // one.
         if(this.menu.slotLabels[playdata].equals(MainCanvas.emptySlotLabel)) {
            return false;
         }

         int idx1 = 0;
         int idx2 = this.menu.slotLabels[playdata].indexOf(":", idx1);
         int min = Integer.parseInt(this.menu.slotLabels[playdata].substring(idx1, idx2));
         int sec = Integer.parseInt(this.menu.slotLabels[playdata].substring(idx2 + 1, this.menu.slotLabels[playdata].length()));
         // Play time is restored from the slot label, not from the record: "5:07" gives 5 * 60 + 7
         // = 307. lastCountTime restarts the clock so the next saveGame counts from now.
         this.game.playSeconds = min * 60 + sec;
         this.game.lastCountTime = System.currentTimeMillis();
      }

      try {
         RecordStore rs = RecordStore.openRecordStore(String.valueOf((new StringBuffer(String.valueOf(MainCanvas.gameName))).append("Game").append(playdata)), true);
         if(rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return false;
         }

         this.buffer = rs.getRecord(1);
         this.offset = 0;
         // Fields are read in exactly the order saveGameSlot wrote them; skipping or reordering
         // one shifts every later read.
         MainCanvas.stateCount = this.readInt();
         if(playdata != 99) {
            this.game.player.posX = this.readInt();
            this.game.player.posY = this.readInt();
            this.game.player.direction = this.readInt();
            GameScreen.currentScene = this.readInt();
         }

         // Always allocates three transform key slots, so the save must write exactly three.
         this.game.player.transformSkillIds = new int[3];

         for(int j = 0; j < this.game.player.transformSkillIds.length; ++j) {
            this.game.player.transformSkillIds[j] = this.readInt();
         }

         this.game.applyTriggerFlags = this.readBoolean();
         this.game.saveBlocked = this.readBoolean();
         this.game.musicOn = this.readBoolean();
         GameScreen.gold = this.readInt();
         this.game.bossFlag = this.readBoolean();
         this.game.bossTimer = this.readInt();
         this.game.player.level = this.readInt();
         this.game.player.hp = this.readInt();
         this.game.player.mp = this.readInt();
         this.game.player.strength = this.readInt();
         this.game.player.dexterity = this.readInt();
         this.game.player.constitution = this.readInt();
         this.game.player.intelligence = this.readInt();
         this.game.player.freePoints = this.readInt();
         Stage.bonusHp = this.readInt();
         Stage.bonusMp = this.readInt();
         Stage.bonusAttack = this.readInt();
         Stage.bonusDefense = this.readInt();
         Stage.bonusStamina = this.readInt();
         Stage.bonusSpirit = this.readInt();
         Stage.bonusEvasion = this.readInt();
         int count;
         int i;
         if(playdata != 99) {
            for(i = 0; i < this.game.contribution.length; ++i) {
               this.game.contribution[i] = this.readInt();
            }

            i = this.readInt();

            for(int k = 0; k < i; ++k) {
               // Array initializers evaluate left to right, so the first int read lands at index
               // 0, just as it was written.
               int[] entry = new int[]{this.readInt(), this.readInt()};
               this.game.effectFrames.addElement(entry);
            }

            count = this.readInt();
            // Reallocated at the stored size, so a saved table of any length loads.
            this.game.killCounts = new int[count][2];

            for(int k = 0; k < count; ++k) {
               this.game.killCounts[k][0] = this.readInt();
               this.game.killCounts[k][1] = this.readInt();
            }

            for(int k = 0; k < TaskConfig.tasks.length; ++k) {
               TaskConfig.tasks[k].width = this.readInt();
               TaskConfig.tasks[k].done = this.readBoolean();
            }

            count = this.readInt();

            for(int k = 0; k < count; ++k) {
               int[] entry = new int[]{this.readInt(), this.readInt(), this.readInt()};
               this.game.conditions.addElement(entry);
            }

            count = this.readInt();

            for(int k = 0; k < count; ++k) {
               int[] entry = new int[]{this.readInt(), this.readInt()};
               this.game.actions.addElement(entry);
            }

            count = this.readInt();

            for(int k = 0; k < count; ++k) {
               int[] entry = new int[]{this.readInt(), this.readInt(), this.readInt(), this.readInt()};
               this.game.dropRates.addElement(entry);
            }

            count = this.readInt();

            for(int k = 0; k < count; ++k) {
               int[] entry = new int[]{this.readInt(), this.readInt(), 0, 0};
               this.game.buffList.addElement(entry);
            }
         }

         this.game.player.skillPoints = this.readInt();
         this.game.player.totalPoints = this.readInt();
         this.game.player.baseSkillPoints = this.readInt();
         i = this.readInt();

         for(int k = 0; k < i; ++k) {
            int[] entry = new int[]{this.readInt(), this.readInt(), this.readInt(), this.readInt()};
            this.game.placedBoxes.addElement(entry);
         }

         i = this.readInt();

         int index;
         SkillState skill;
         for(index = 0; index < i; ++index) {
            skill = null;
            // Arguments are evaluated left to right, so the first read is the saved job and the
            // second the saved level. The job checks below must see the same job the save wrote,
            // or every later read is misaligned.
            skill = ItemTable.createItemRef(this.readInt(), this.readInt());
            skill.prereqIds = this.readInt();
            if(skill.job == 0) {
               skill.runeIndex = this.readInt();
            }

            if(skill.job == 6) {
               skill.progress = this.readInt();

               for(int j = 0; j < 3; ++j) {
                  skill.effects[j][0] = this.readInt();
                  if(skill.effects[j][0] != 0) {
                     // Effect field 1 is not saved: an open column (1) holds a book (type 11) once
                     // one is learned into it (2 and up).
                     skill.effects[j][1] = skill.effects[j][0] > 1 ? 11 : 0;
                     skill.effects[j][2] = this.readInt();
                  }
               }
            }

            this.game.player.inventory.addElement(skill);
         }

         for(index = 0; index < this.game.player.equipment.length; ++index) {
            skill = null;
            // A false presence byte leaves that equipment slot unchanged.
            if(this.readBoolean()) {
               skill = ItemTable.createItemRef(this.readInt(), this.readInt());
               skill.prereqIds = this.readInt();
               if(skill.job == 0) {
                  skill.runeIndex = this.readInt();
               }

               if(skill.job == 6) {
                  skill.progress = this.readInt();

                  for(int j = 0; j < 3; ++j) {
                     skill.effects[j][0] = this.readInt();
                     if(skill.effects[j][0] != 0) {
                        skill.effects[j][1] = skill.effects[j][0] > 1 ? 11 : 0;
                        skill.effects[j][2] = this.readInt();
                     }
                  }
               }

               this.game.player.equipment[index] = skill;
            }
         }

         this.game.player.currentTask = this.readInt();
         this.game.player.coins = this.readInt();
         this.game.player.kills = this.readInt();
         this.game.player.exp = this.readInt();
         if(playdata != 99) {
            for(index = 0; index < this.game.player.quickSlots.length; ++index) {
               this.game.player.quickSlots[index] = this.readInt();
            }

            for(index = 0; index < this.game.player.quickSkillSlots.length; ++index) {
               this.game.player.quickSkillSlots[index][0] = this.readInt();
               this.game.player.quickSkillSlots[index][1] = this.readInt();
            }

            for(index = 0; index < this.game.player.sideTaskStates.length; ++index) {
               this.game.player.sideTaskStates[index] = this.readInt();
            }

            this.game.player.rebirths = this.readInt();
         }

         for(index = 0; index < this.game.player.skills.length; ++index) {
            boolean present = this.readBoolean();
            if(present) {
               int skillId = this.readInt();
               int rank = this.readInt();
               // The id is cast to byte, so only ids from -128 to 127 come back unchanged. The
               // timer is set after construction, and stats are computed last, once id, rank and
               // timer are all in place.
               SkillSlot slot = new SkillSlot(this.game, (byte)skillId, rank, 1);
               this.game.player.skills[index] = slot;
               slot.timer = this.readInt();
               this.game.combatLogic.computeStats(slot);
            }
         }

         // Called after level and exp have been restored.
         this.game.player.refreshExpCap();
         rs.closeRecordStore();
         rs = null;
         return true;
      } catch (Exception e) {
         System.out.println("load game error :".concat(String.valueOf(this.offset)));
         return false;
      }
   }

   // A sign flag followed by four little-endian bytes; only the low four bits of the top byte are kept.
   private int readInt() {
      // For example, the bytes 1, 44, 1, 0, 0 decode as positive 1 << 8 | 44 = 300. Magnitudes up
      // to 268435455 come back intact.
      int i = 0;
      int k = 0;
      int j = 1;
      // Any sign byte other than 1 means negative, which matches writeBoolean's -1 for false.
      if(!this.readBoolean()) {
         j = -1;
      }

      k = k << 4 | this.buffer[3 + this.offset] & 15;
      k = k << 8 | this.buffer[2 + this.offset] & 255;
      k = k << 8 | this.buffer[1 + this.offset] & 255;
      i = k << 8 | this.buffer[0 + this.offset] & 255;
      this.offset += 4;
      i *= j;
      return i;
   }

   /**
    * Writes five bytes per int: a sign flag, then the magnitude's four bytes with the low byte
    * first. For example, -300 becomes -1, 44, 1, 0, 0.
    */
   private void writeInt(int value) {
      if(value < 0) {
         value *= -1;
         this.writeBoolean(false);
      } else {
         this.writeBoolean(true);
      }

      for(int pos = this.offset; pos < this.offset + 4; ++pos) {
         this.buffer[pos] = (byte)(value >> 8 * (pos - this.offset) & 255);
      }

      this.offset += 4;
   }

   /**
    * One byte per flag: 1 for true, -1 for false.
    */
   private void writeBoolean(boolean value) {
      if(value) {
         this.buffer[this.offset] = 1;
      } else {
         this.buffer[this.offset] = -1;
      }

      ++this.offset;
   }

   private boolean readBoolean() {
      boolean flag = false;
      // Only 1 reads as true, so a 0 byte, such as one never written, reads as false.
      if(this.buffer[this.offset] == 1) {
         flag = true;
      }

      ++this.offset;
      return flag;
   }
}
