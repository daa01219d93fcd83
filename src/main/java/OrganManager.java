/*
 * Reads a table of organ settings from a text resource, and on each frame runs the map's mechanism
 * tiles in game.organs against the player. update works out the player's body and hit rectangles
 * once, then switches on each tile's tileType: it hides or removes struck tiles, pushes boxes,
 * settles boxes on targets, opens linked gates and cycles damaging traps. A box that lands on a
 * target is stored in game.placedBoxes as {scene, unitId, offsetX, offsetY}, and containsPair
 * checks that list so the box stops moving. canMove checks a box's next position against the map
 * grid.
 */
import java.util.Vector;

public class OrganManager{
	
	/**
	 * Holds one row of seven ints per entry: type, ani, stop and dead, then magic, wait and hurt,
	 * which are -1 when the entry lacks them. Stays null until loadOrgans runs.
	 */
	int[][] organTable = null;
	
	GameScreen game = null;
	
		
	public OrganManager(GameScreen game){
		
		this.game = game;
		
	}
	
	public void loadOrgans(){
		
		String data = GameScreen.display.readResourceText("/option/organ.txt");
		
		int fr, to, index, nextType;
		
		// The entry count runs from the '=' after "@count" to the next CRLF, so "@count=3\r\n"
		// gives three rows.
		index = data.indexOf("=", data.indexOf("@count=", 0));
		
		organTable = new int[Integer.parseInt(data.substring(index+1, data.indexOf("\r\n", index)))][7];
		
		for(int i=0; i<organTable.length; i++){
			
			// index was left past the previous entry's last field that was read, so this finds the
			// next entry's "@type".
			int typePos = data.indexOf("@type", index);
			// optional fields belonging to the next entry must not be read for this one
			nextType = data.indexOf("@type", typePos+1);
		
			// Each value runs from just after '=' to the next '|', so "@type=2|" gives 2. The four
			// required fields must appear in this order, because each search starts at fr from the
			// field before.
			fr = data.indexOf("=", typePos)+1;
			to = data.indexOf("|", fr);
			
			organTable[i][0] = Integer.parseInt(data.substring(fr, to));
			
			fr = data.indexOf("=", data.indexOf("@ani", fr))+1;
			to = data.indexOf("|", fr);
			
			organTable[i][1] = Integer.parseInt(data.substring(fr, to));

			fr = data.indexOf("=", data.indexOf("@stop", fr))+1;
			to = data.indexOf("|", fr);
			
			organTable[i][2] = Integer.parseInt(data.substring(fr, to));

			// From here index moves forward only when an optional field is found, so each later
			// field is searched for after the last field that was read.
			index = data.indexOf("=", data.indexOf("@dead", fr))+1;
			to = data.indexOf("|", index);
			
			organTable[i][3] = Integer.parseInt(data.substring(index, to));
			
			//magic
			if(data.indexOf("@magic", index) > nextType && nextType != -1 || data.indexOf("@magic", index) == -1){
				// The field counts as absent when it appears only after the next "@type", or
				// nowhere. For the last entry nextType is -1, so any later match counts.
				organTable[i][4] = -1;
			}else{
				
				index = data.indexOf("=", data.indexOf("@magic", index))+1;
				to = data.indexOf("|", index);
				
				organTable[i][4] = Integer.parseInt(data.substring(index, to));
			}
			
			//wait
			if(data.indexOf("@wait", index) > nextType && nextType != -1 || data.indexOf("@wait", index) == -1){
				organTable[i][5] = -1;
			}else{
				
				index = data.indexOf("=", data.indexOf("@wait", index))+1;
				to = data.indexOf("|", index);
				
				organTable[i][5] = Integer.parseInt(data.substring(index, to));
			}
			
			//hurt
			if(data.indexOf("@hurt", index) > nextType && nextType != -1 || data.indexOf("@hurt", index) == -1){
				organTable[i][6] = -1;
			}else{
				
				index = data.indexOf("=", data.indexOf("@hurt", index))+1;
				to = data.indexOf("|", index);
				
				organTable[i][6] = Integer.parseInt(data.substring(index, to));
			}
		}
		
	}
	
	/**
	 * Builds a new Vector on each call by a linear scan, and returns it empty when no tile has the
	 * type.
	 */
	public Vector getActorsByType(int type){
		
		int count = game.organs.size();
		
		Vector tiles = new Vector(3, 3);
		
		for (int i = 0; i < count; i++) {
			
			MapTile tile = (MapTile)game.organs.elementAt(i);
			
			if (tile.tileType == type) {
				tiles.addElement(tile);
			}
		}
		
		return tiles;
	}
	
	/**
	 * Matches on the first two ints of each placedBoxes entry and ignores the stored offsets.
	 */
	public boolean containsPair(int scene, int unit){
		
		int count = game.placedBoxes.size();
		
		for(int i=0; i<count; i++){
			
			int[] pair = (int[])game.placedBoxes.elementAt(i);
			
			if(pair[0] == scene && pair[1] == unit)
				return true;
			
		}
		
		return false;
		
	}
	
	public void update(){
		
		// rect is the player's body rectangle moved to world position. It is used for pushing
		// boxes and for trap damage.
		Rect rect = Animation.buildRect(game.animationLoader.getFrame(game.player.animType, game.player.frameNo), game.player.animGroup, game.player.animSub);
		
		rect.x += game.player.offsetX;
		rect.y += game.player.offsetY;
		
		// The hit box may be null, so it is shifted only when present. Type 1 tiles test against
		// it.
		Rect rect2 = Animation.getHitBox(game.animationLoader.getFrame(game.player.animType, game.player.frameNo), game.player.animGroup, game.player.animSub);

		if(rect2 != null){
		
			rect2.x += game.player.offsetX;
			rect2.y += game.player.offsetY;
		}
		
		// Collected once before the loop so type 3 targets can test every box.
		Vector boxes = getActorsByType(2);
		
		int itemsCount = game.organs.size();
		
		for (int i = 0; i < itemsCount; i++) {
			
			MapTile tile = (MapTile)game.organs.elementAt(i);
			
			Rect tileRect = Animation.buildRect(game.animationLoader.getFrame(tile.animType, tile.frameNo), tile.animGroup, tile.animSub);
			
			if(tileRect != null){
				tileRect.x += tile.offsetX;
				tileRect.y += tile.offsetY;
			}
			
			switch (tile.tileType) {
			case 0:
				tile.solid = false;
				break;
			case 1:
				// A type 1 tile reacts only while solid, when the player's hit box overlaps it and
				// input[2] is nonzero. With deadMode 0 it is hidden but kept. Otherwise it is
				// removed, and decrementing i and itemsCount keeps the scan on the next element.
				// continue skips nextFrame for the removed tile.
				if(!tile.solid || !GraphicsUtil.intersects(rect2, tileRect) || game.player.input[2] == 0)
					break;
				
				if(tile.deadMode == 0){
					tile.setMotion(1, 0, -1);
					tile.dirty = true;
					tile.solid = false;
					tile.visible = false;
					break;
				}
				
				game.organs.removeElementAt(i);
				itemsCount--;
				i--;
				continue;
			case 2:
				{
					// boxes already dropped in this scene no longer move
					if(containsPair(GameScreen.currentScene, tile.unitId))
						break;
					
					// The player's rectangle is moved one step the way it faces. If that overlaps
					// the box and canMove allows the box's step, the box moves the same amount.
					// For example, with speed 4 facing left, moveX is -4 and the box's offsetX
					// drops by 4.
					int moveX = 0;
					int moveY = 0;
					
					// direction: 0 up, 1 down, 2 left, 3 right
					switch (game.player.getDirection()) {
					case 0:
						moveY -= game.player.speed;
						break;
					case 1:
						moveY += game.player.speed;
						break;
					case 2:
						moveX -= game.player.speed;
						break;
					case 3:
						moveX += game.player.speed;
						break;
					default:
						break;
					}
					
					if(GraphicsUtil.intersects(rect.x + moveX, rect.y + moveY, rect.w, rect.h, tileRect.x, tileRect.y, tileRect.w, tileRect.h)
							&& canMove(tileRect, game.player.getDirection(), game.player.speed)){
						
						switch (game.player.getDirection()) {
						case 0:
							tile.offsetY -= game.player.speed;
							break;
						case 1:
							tile.offsetY += game.player.speed;
							break;
						case 2:
							tile.offsetX -= game.player.speed;
							break;
						case 3:
							tile.offsetX += game.player.speed;
							break;
						default:
							break;
						}
					}
					break;
				}
			case 3:
				{
					if(!tile.solid)
						break;
					
					// The first box that overlaps this target turns it and the target non-solid. A
					// target that is non-solid breaks early, so it stays open. The box is recorded
					// only once per scene.
					boolean found = false;
					int count = boxes.size();
					
					for(int j = 0; j < count; j++){
						
						MapTile box = (MapTile)boxes.elementAt(j);
						
						Rect boxRect = Animation.buildRect(game.animationLoader.getFrame(box.animType, box.frameNo), box.animGroup, box.animSub);
						boxRect.x += box.offsetX;
						boxRect.y += box.offsetY;
						
						if(!GraphicsUtil.intersects(boxRect, tileRect))
							continue;
						
						found = true;
						box.solid = false;
						
						if(!containsPair(GameScreen.currentScene, box.unitId)){
							int[] aPoint = { GameScreen.currentScene, box.unitId, box.offsetX, box.offsetY };
							game.placedBoxes.addElement(aPoint);
						}
						break;
					}
					
					if(found){
						tile.solid = false;
						break;
					}
					
					tile.solid = true;
					break;
				}
			case 4:
				{
					if(!tile.solid)
						break;
					
					int count = game.organs.size();
					int matched = 0;
					
					// count linked tiles that are no longer solid
					for(int j = 0; j < count; j++){
						
						MapTile tile2 = (MapTile)game.organs.elementAt(j);
						
						if(!tile2.solid){
							for(int k = 0; k < tile.linkedIds.length; k++){
								if(tile.linkedIds[k] == tile2.unitId){
									matched++;
									break;
								}
							}
						}
					}
					
					// This tile opens only when every linked id matches a non-solid tile. An empty
					// linkedIds array matches at once. A duplicate unitId among the organs counts
					// more than once.
					if(matched == tile.linkedIds.length){
						if(tile.solid){
							// Runs only when a solid gate opens, which hides it.
							tile.setMotion(3, 0, 1);
							tile.queueMotion(1, 0, -1);
							tile.visible = false;
						}
						tile.solid = false;
						break;
					}
					
					if(!tile.solid){
						tile.setMotion(2, 0, 1);
						tile.queueMotion(0, 0, -1);
						tile.visible = true;
					}
					tile.solid = true;
					break;
				}
			case 5:
				{
					if(!tile.solid)
						break;
					
					int count = game.organs.size();
					int matched = 0;
					
					for(int j = 0; j < count; j++){
						
						MapTile tile2 = (MapTile)game.organs.elementAt(j);
						
						if(!tile2.solid){
							for(int k = 0; k < tile.linkedIds.length; k++){
								if(tile.linkedIds[k] == tile2.unitId){
									matched++;
									break;
								}
							}
						}
					}
					
					// Once every linked tile is released, the trap is held in group 0 and skips
					// the damage check.
					if(matched == tile.linkedIds.length){
						tile.setMotion(0, 0, -1);
						break;
					}
					
					// Otherwise group 1 starts on frames where frameCounter is a multiple of
					// waitPeriod, so a period of 60 fires on frames 60 and 120. It returns to
					// group 0 when that animation ends.
					if(tile.animGroup == 0 && GameScreen.frameCounter % tile.waitPeriod == 0){
						tile.setMotion(1, 0, 1);
					}else if(tile.animGroup == 1 && tile.isAnimEnded(1)){
						tile.setMotion(0, 0, -1);
					}
					
					// Damage lands only on step 1 of group 1, on body overlap, and while the
					// player is not invincible.
					if(tile.animGroup == 1 && tile.animStep == 1 && GraphicsUtil.intersects(rect, tileRect) && game.player.invincibleTime == 0){
						
						// This returns from update entirely, so the tiles left in the list skip
						// their logic and nextFrame for this frame.
						if(game.player.hp <= 0)
							return;
						
						int damage = tile.hurt;
						
						game.player.setMotion(game.player.getDirection(), 8, 1);
						game.player.hp -= damage;
						game.player.showDamage(damage);
						
						// Hitting zero or below marks the player dead and dirty.
						if(game.player.hp <= 0){
							game.player.dead = true;
							game.player.dirty = true;
						}
					}
					break;
				}
			default:
				break;
			}
			
			// Each tile that is not removed advances one frame per update.
			tile.nextFrame();
		}
	}
	
	public boolean canMove(Rect rect, int direction, int moveStep){
		
 		// The rectangle is moved one step: directions 0 to 3 are up, down, left and right, and any
 		// other value leaves it in place. For example, x 32 with step 4 in direction 3 gives 36.
 		// It returns false if any cell the moved rectangle covers is blocked.
 		int posX = rect.x;
	    int posY = rect.y;
	    
		switch (direction) {
		case 0:
			posY -= moveStep;
			break;
		case 1:
			posY += moveStep;
			break;
		case 2:
			posX -= moveStep;
			break;
		case 3:
			posX += moveStep;
			break;
		default:
			break;
		}
		
		int[][] cells = game.getOccupiedTiles(posX, posY, rect.w, rect.h);
		
		for (int i = 0; i < cells.length; i++) {
			// a cell outside the map, empty on the base layer or with a flagged tile blocks movement
			if (game.isTileBlocked(cells[i][0], cells[i][1]) != 0)
				return false;
		}
		
		return true;
	}
	
}
