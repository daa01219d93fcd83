/*
 * Turns cast skills into moving, damaging pieces and runs them each frame. spawnPattern asks
 * buildTargets for spawn points, makes one SkillSlot per point, sets its delay, readiness and
 * motion by skill type, and puts it in game.sortedPieces or game.unsortedPieces. updateSprites
 * walks both lists, counts down waiting pieces, moves active ones by type and drops inactive ones.
 * A piece whose frame has hitType 2 calls applyHitEffect, which routes the blow by side to
 * hitMonster or hitPlayer. hitCount and game.activeIndex are shared by all pieces.
 */
import java.util.Vector;

public class Stage
{

	GameScreen game;
	byte speed = 4;
	int lives = 9;
	/**
	 * Static, so one set of totals is shared by every Stage; addBonus is the only writer shown, by
	 * index 0 to 6.
	 */
	public static int bonusHp, bonusMp, bonusAttack, bonusDefense, bonusStamina, bonusSpirit, bonusEvasion;
	/**
	 * Counts type 5 and 17 pieces that reach their turn point; a finished piece that finds it at 7
	 * resets it, matching the seven points buildTargets gives those types.
	 */
	int hitCount = 0;

	public Stage(GameScreen pGame)
	{
		game = pGame;
	}

	/**
	 * Index 0 to 6 picks hp, mp, attack, defense, stamina, spirit, evasion in that order; any
	 * other index changes nothing, and a negative val lowers the total.
	 */
	public void addBonus(int i, int val)
	{
		switch (i)
		{
			case 0:
				bonusHp += val;
				break;
			case 1:
				bonusMp += val;
				break;
			case 2:
				bonusAttack += val;
				break;
			case 3:
				bonusDefense += val;
				break;
			case 4:
				bonusStamina += val;
				break;
			case 5:
				bonusSpirit += val;
				break;
			case 6:
				bonusEvasion += val;
				break;
		}
	}

	/**
	 * Each level above 1 adds half the base hurt and cost and a fifth of the base area, with
	 * integer division. Example: hurt 10, area 50, cost 7 at level 3 gives power 10 + 5*2 = 20,
	 * range 50 + 10*2 = 70, cost 7 + 3*2 = 13.
	 */
	public void computeStats(SkillSlot sl)
	{
		SkillData skill = SkillTable.getSkill(sl.skillId);
		sl.power = skill.hurt + (skill.hurt / 2) * (sl.level - 1);
		sl.range = skill.area + (skill.area / 5) * (sl.level - 1);
		sl.cost = skill.cost + (skill.cost / 2) * (sl.level - 1);
	}

	public void spawnPattern(SkillSlot sl, Actor spawner)
	{
		sl.actor = spawner;
		SkillData skill = SkillTable.getSkill(sl.skillId);
		// Types 0, 1 and 2 spawn no pieces here and only clear the spawner's attacking flag; other
		// types spawn as many pieces as buildTargets returns points, which is none for a kind it
		// has no case for.
		if (skill.type != 0 && skill.type != 1 && skill.type != 2)
		{ //create a packet
			int i = 0;
			Vector pat = buildTargets(skill.type, sl.range, sl.actor);
			int pSize = pat.size();
			SkillSlot sp[] = new SkillSlot[pSize];
			for (i = 0; i < pSize; i++)
			{
				// Every piece copies the skill id, level and side of the cast slot and belongs to
				// the spawner, so damage and the attacking flag are traced back to it.
				sp[i] = new SkillSlot(game, sl.skillId, sl.level, sl.side);
				sp[i].actor = sl.actor;
				computeStats(sp[i]);
				int[] p = (int[]) pat.elementAt(i);

				// Position and anchor start on the same point; updateSprites measures range from
				// the anchor, 15 above it, so the anchor must stay fixed while the piece moves.
				sp[i].setPosition(p[0], p[1]);
				sp[i].setAnchor(p[0], p[1]);

				switch (skill.type)
				{
					case 3:
						{
							sp[i].setMotion(0, 0, 1);
							// The loop's i*10 is overwritten below for all four type 3 points,
							// giving delays 0, 10, 15, 20.
							sp[i].delay = i * 10;

							if (i == 0)
							{
								sp[i].delay = 0;
								// Clearing forceReady makes the first piece wait until the actor
								// reaches frame 2, not just for its zero delay.
								sp[i].forceReady = false;
							}
							else if (i == 1)
								sp[i].delay = 10;
							else if (i == 2)
								sp[i].delay = 15;
							else if (i == 3)
								sp[i].delay = 20;

							sp[i].ready = false;
							sp[i].moveMode = 3;

							break;
						}
					case 4:
						{
							sp[i].setMotion(0, 0, 4);
							sp[i].setMove(1, 0, 1);
							sp[i].ready = true;
							break;
						}
					case 5:
					case 17:
						{
							sp[i].moveMode = 2;
							sp[i].ready = false;
							// The seven points start 5 ticks apart, with delays 0, 5, …, 30.
							sp[i].delay = i * 5;
							sp[i].setMotion(0, 0, -1);
							break;
						}

					case 6:
						{
							sp[i].forceReady = false;
							sp[i].delay = 0;
							sp[i].setMotion(0, 0, 1);
							break;
						}

					case 7:
						{
							sp[i].delay = 0;
							sp[i].setMotion(0, 0, -1);
							// Pieces 0, 1 and 2 take moveDir 0, 1, 2 for their rise; velocity -1
							// marks that the aim at the player has not yet been taken.
							sp[i].moveDir = i;
							sp[i].timer = 200;
							sp[i].velocity = -1;
							break;
						}

					case 8:
						{
							sp[i].delay = 0;
							// The three pieces use moveDir 0, 1, 2, which updateSprites turns into
							// down-left, straight down and down-right.
							sp[i].setMotion(i, 0, -1);
							sp[i].moveDir = i;
							break;
						}

					case 9:
						{
							sp[i].ready = true;
							sp[i].delay = 0;
							sp[i].setMotion(0, 0, -1);
							// updateSprites re-aims these pieces whenever the timer is a multiple
							// of 10, so from 150 down to 10 before it runs out.
							sp[i].timer = 150;
							sp[i].moveMode = 2;

							break;
						}
					case 10:
						sp[i].ready = true;
						sp[i].delay = 0;
						sp[i].setMotion(0, 0, 1);
						break;
					case 11:
						{
							sp[i].delay = 0;
							sp[i].ready = true;
							sp[i].setMotion(0, 0, 1);
							break;
						}
					case 12:
						{
							sp[i].ready = true;
							sp[i].setMotion(0, 0, -1);
							sp[i].moveDir = i;
							// updateSprites aims piece i when its timer falls to i*10, so piece 3
							// launches at 30 and piece 0 last at 0.
							sp[i].timer = 60;
							break;
						}
					case 13:
						{
							sp[i].setMotion(0, 0, 1);
							sp[i].delay = i * 10;
							break;
						}
					case 14:
						{
							sp[i].moveMode = 2;
							sp[i].ready = true; //not wait
							sp[i].delay = 0;
							sp[i].setMotion(spawner.getDirection(), 0, -1);
							break;
						}

					case 15:
						{
							sp[i].ready = false; 
							// 24 points in three rings of 8; i/8 is the ring, so rings start at
							// delays 0, 14 and 28.
							sp[i].delay = (i / 8) * 14;
							sp[i].setMotion(0, 0, 1);

							break;
						}

					case 16:
						{
							// Ten pieces cycle through directions 0 to 3 with delays 0, 3, …, 27,
							// matching the j % 4 layout in buildTargets.
							sp[i].moveDir = i % 4;
							sp[i].ready = false;
							sp[i].delay = i * 3;
							sp[i].setMotion(i % 4, 0, -1);
							break;
						}

					case 18:
						{
							sp[i].ready = true;
							sp[i].delay = 0;
							sp[i].setMotion(i, 0, -1);
							break;
						}

					case 19:
						{
							sp[i].ready = true;
							sp[i].delay = 0;
							sp[i].moveMode = 2;
							sp[i].setMotion(0, 0, 1);
							break;
						}

					case 20:
						{
							sp[i].moveMode = 2;
							// A fixed step of 12 per tick; updateSprites moves type 14, 18 and 20
							// pieces by velocity along their direction.
							sp[i].velocity = 12;
							sp[i].ready = true; //not wait
							sp[i].delay = 0;
							sp[i].setMotion(spawner.getDirection(), 0, -1);
							break;
						}
				}

				// Both lists feed updateSprites, which reads sortedPieces first and unsortedPieces
				// after it.
				if (!skill.sortable)
				{
					game.unsortedPieces.addElement(sp[i]);
				}
				else
				{
					game.sortedPieces.addElement(sp[i]);
				}
			}
		}
		else
		{
			spawner.attacking = false;
		}
	}

	public void updateSprites()
	{
		// While the player's isInMotion(7) holds, no piece counts down, moves, hits or is removed.
		if (game.player.isInMotion(7))
			return;
		
		// Builds one combined list whose order is all of sortedPieces followed by all of unsortedPieces;
		// the removal branch below relies on that order to map index i back to the right source
		// list.
		Vector spl = game.concatEntityLists(game.sortedPieces, game.unsortedPieces);
		int i = 0;
		// The size is read again each pass because removals shrink spl.
		while (i != spl.size())
		{
			SkillSlot sl = (SkillSlot) spl.elementAt(i);
			SkillData skill = SkillTable.getSkill(sl.skillId);

			// A waiting piece only counts down and checks readiness, without animating or hitting.
			// Example: delay 2 goes to 1, then 0, and on the next tick turns ready if the actor
			// reached frame 2 or forceReady is set. A piece that is neither ready nor active falls
			// through to removal.
			if (!sl.ready && sl.active)
			{
				if (sl.delay == 0 && (sl.actor.reachedFrame(2) || sl.forceReady) )
				{
					sl.ready = true;
				}

				if (sl.delay > 0) //reduce delay
				{
					sl.delay--;
				}

				i++;

				continue;
			}

			sl.advanceFrame();

			// A used-up animation ends the piece and frees its owner; a side -1 piece also clears
			// the owner's blocking flag.
			if (sl.life == 0)
			{
				sl.active = false;

				sl.actor.attacking = false;
				if (sl.side == -1)
					sl.actor.blocking = false;
			}
			if (sl.active)
			{
				// Positive timers count down and exactly 0 deactivates; the -1 used by type 12
				// never expires here. A piece turned off this tick still moves and hits once and
				// is removed on the next pass.
				if (sl.timer > 0)
					sl.timer--;
				else if (sl.timer == 0)
					sl.active = false;

				// i advances before the type switch, so a piece deactivated inside it stays in the
				// list until a later tick removes it.
				i++;
				switch (SkillTable.getSkill(sl.skillId).type)
				{
					case 3:
						{
							if (sl.isAtFrame(2))
							{
								game.activeIndex = 2;
							}
							else
							{
								if (sl.isFinished())
								{
									game.activeIndex = -1;
								}
							}

							break;
						}
					case 4:
						{
							sl.posY = sl.actor.posY + 1;
							sl.posX = sl.actor.posX;
							break;
						}
					case 5:
						{
							if (sl.animGroup == 0)
							{
								// The piece steps velocity+10 left and down each tick until it is
								// more than half the screen height plus 50 left of its anchor;
								// then it switches to motion 1 and counts toward hitCount.
								if (sl.anchorX - sl.posX > GameScreen.display.screenHeight / 2 + 50)
								{
									sl.setMotion(1, 0, 1);
									game.activeIndex = 2;
									game.player.offsetDraw = true;
									hitCount++;
								}
								else
								{
									sl.posX -= sl.velocity + 10;
									sl.posY += sl.velocity + 10;
								}
							}
							else if (sl.animGroup == 1)
							{
								if (sl.isFinished())
								{
									game.activeIndex = -1;
									if (hitCount == 7)
									{
										hitCount = 0;
										game.player.offsetDraw = false;
									}
								}
							}

							break;
						}
					case 7:
						{
							// Timer starts at 200 and is decremented before this check, so the
							// first ticks, down to 171, lift pieces 3 per tick, with pieces 0 and
							// 2 also drifting 2 right or left.
							if (sl.timer > 200 - 30)
							{
								if (sl.moveDir == 0)
								{
									sl.posY -= 3;
									sl.posX += 2;
								}
								else if (sl.moveDir == 1)
								{
									sl.posY -= 3; //rise
								}
								else if (sl.moveDir == 2)
								{
									sl.posY -= 3; //rise
									sl.posX -= 2;
								}

							}
							else
							{
								if (GraphicsUtil.withinRange(sl.posX, sl.posY, sl.anchorX, sl.anchorY - 15, sl.range))
								{
									
									// Each piece aims once, at timer 165, 150 and 135 for moveDir
									// 0, 1, 2; setting velocity to 0 or more stops a second aim.
									if (sl.timer == 200 - 35 - sl.moveDir * 15 && sl.velocity == -1)
									{
										int diffX = game.player.posX - sl.posX;
										int diffY = game.player.posY - sl.posY;
										int dir = 0;
										// Quadrant of the player from the piece: 0 right-below, 1
										// left-below, 2 left-above, 3 right-above; if either
										// difference is 0 the direction stays 0.
										if (diffX > 0 && diffY > 0)
											dir = 0;
										else if (diffX < 0 && diffY > 0)
											dir = 1;
										else if (diffX < 0 && diffY < 0)
											dir = 2;
										else if (diffX > 0 && diffY < 0)
											dir = 3;
										if (diffX < 0)
											diffX *= -1;
										if (diffY < 0)
											diffY *= -1;

										sl.moveDir = dir;
										sl.velocity = 0;
										if (diffY != 0)
											sl.velocity = (((diffX * 1000)) / (((diffY * 1000)) / 6)); //speed
									}
									else if (sl.velocity >= 0)
									{
										// mult grows with velocity to scale the step down.
										// Example: velocity 3 gives mult 1, so y moves 12 and x 9;
										// velocity 12 gives mult 3, so y moves 4 and x 12.
										int mult = ((sl.velocity + 6) / 6);
										if (mult == 0)
											mult++;

										if (sl.moveDir == 0)
										{
											sl.posY += 12 / mult;
											sl.posX += (sl.velocity / mult) * 3;
										}
										else if (sl.moveDir == 1)
										{
											sl.posY += 12 / mult;
											sl.posX -= (sl.velocity / mult) * 3;
										}
										else if (sl.moveDir == 2)
										{
											sl.posY -= 12 / mult;
											sl.posX -= (sl.velocity / mult) * 3;
										}
										else if (sl.moveDir == 3)
										{
											sl.posY -= 12 / mult;
											sl.posX += (sl.velocity / mult) * 3;
										}
									}
								}
								else
								{
									sl.active = false; //reached
								}
							}

							break;
						}
					case 8:
						{
							// Type 8 uses a fixed range of 200 from the anchor, not the slot's
							// range.
							if (GraphicsUtil.withinRange(sl.posX, sl.posY, sl.anchorX, sl.anchorY - 15, 200))
							{
								if (sl.moveDir == 0)
								{
									sl.posX -= 6;
									sl.posY += 8;
								}
								else if (sl.moveDir == 1)
								{
									sl.posY += 10;
								}
								else if (sl.moveDir == 2)
								{
									sl.posX += 6;
									sl.posY += 8;
								}
							}
							else
							{
								sl.active = false; //reached
							}
							break;
						}
					case 9:
						{
							if (sl.timer % 10 == 0)
							{
								int diffX = game.player.posX - sl.posX;
								int diffY = game.player.posY - sl.posY;
								int dir = 0;
								if (diffX > 0 && diffY > 0)
									dir = 0;
								else if (diffX < 0 && diffY > 0)
									dir = 1;
								else if (diffX < 0 && diffY < 0)
									dir = 2;
								else if (diffX > 0 && diffY < 0)
									dir = 3;
								if (diffX < 0)
									diffX *= -1;
								if (diffY < 0)
									diffY *= -1;

								sl.moveDir = dir;
								sl.velocity = 0;
								if (diffY != 0)
									sl.velocity = (byte) (((diffX * 1000)) / (((diffY * 1000)) / 4));
							}

							{
								int mult = ((sl.velocity + 4) / 4);
								if (mult == 0)
									mult++;

								if (sl.moveDir == 0)
								{
									sl.posY += 4 / mult;
									sl.posX += (sl.velocity / mult);
								}
								else if (sl.moveDir == 1)
								{
									sl.posY += 4 / mult;
									sl.posX -= (sl.velocity / mult);
								}
								else if (sl.moveDir == 2)
								{
									sl.posY -= 4 / mult;
									sl.posX -= (sl.velocity / mult);
								}
								else if (sl.moveDir == 3)
								{
									sl.posY -= 4 / mult;
									sl.posX += (sl.velocity / mult);
								}
							}

							break;
						}
					case 12:
						{
							if (GraphicsUtil.withinRange(sl.posX, sl.posY, sl.anchorX, sl.anchorY - 15, sl.range))
							{
								if (sl.timer == sl.moveDir * 10)
								{
									// Setting timer to -1 takes it out of the countdown, so the
									// piece is never deactivated by the timer, and it marks the
									// piece as launched for the branch below.
									sl.timer = -1; //unstop
									int diffX = game.player.posX - sl.posX;
									int diffY = game.player.posY - sl.posY;
									int dir = 0;
									if (diffX > 0 && diffY > 0)
										dir = 0;
									else if (diffX < 0 && diffY > 0)
										dir = 1;
									else if (diffX < 0 && diffY < 0)
										dir = 2;
									else if (diffX > 0 && diffY < 0)
										dir = 3;
									if (diffX < 0)
										diffX *= -1;
									if (diffY < 0)
										diffY *= -1;

									sl.moveDir = dir;
									sl.velocity = 0;
									if (diffY != 0)
										sl.velocity = (byte) (((diffX * 1000)) / (((diffY * 1000)) / 6));
								}
								else if (sl.timer == -1 && sl.direction() == 0)
								{
									int mult = ((sl.velocity + 6) / 6);
									if (mult == 0)
										mult++;

									if (sl.moveDir == 0)
									{
										sl.posY += 6 / mult;
										sl.posX += (sl.velocity / mult);
									}
									else if (sl.moveDir == 1)
									{
										sl.posY += 6 / mult;
										sl.posX -= (sl.velocity / mult);
									}
									else if (sl.moveDir == 2)
									{
										sl.posY -= 6 / mult;
										sl.posX -= (sl.velocity / mult);
									}
									else if (sl.moveDir == 3)
									{
										sl.posY -= 6 / mult;
										sl.posX += (sl.velocity / mult);
									}
								}
							}
							else
							{
								sl.active = false;
							}
							break;
						}
					case 13:
						{
							// follow the player
							if (sl.animSub == 0 && sl.hitType == 1)
							{
								sl.posX = game.player.posX;
								sl.posY = game.player.posY;
							}
							break;
						}
					case 14:
					case 18:
					case 20:
						{
							if (GraphicsUtil.withinRange(sl.posX, sl.posY, sl.anchorX, sl.anchorY - 15, sl.range))
							{
								// Direction 0 lowers y, 1 raises y, 2 lowers x and 3 raises x, by
								// velocity; leaving range also frees the owner.
								switch (sl.direction())
								{
									case 0:
										sl.posY -= sl.velocity;
										break;
									case 1:
										sl.posY += sl.velocity;
										break;
									case 2:
										sl.posX -= sl.velocity;
										break;
									case 3:
										sl.posX += sl.velocity;
										break;
								}
							}
							else
							{
								sl.actor.attacking = false;
								sl.active = false;
							}
							break;
						}

					case 15:
						{
							if (sl.isAtFrame(3))
							{
								game.activeIndex = 2;
							}
							else
							{
								if (sl.isAtFrame(1))
								{
									game.activeIndex = -1;
								}
							}

							break;
						}

					case 16:
						{
							// A fixed 200 range from the anchor and a step of 10 per tick along
							// moveDir.
							if (GraphicsUtil.withinRange(sl.posX, sl.posY, sl.anchorX, sl.anchorY - 15, 200))
							{
								if (sl.moveDir == 0)
									sl.posY -= 10;
								else if (sl.moveDir == 1)
									sl.posY += 10;
								else if (sl.moveDir == 2)
									sl.posX -= 10;
								else if (sl.moveDir == 3)
									sl.posX += 10;
							}
							else
							{
								sl.active = false; //reached
							}
							break;
						}
					case 17:
						{
							if (sl.animGroup == 0)
							{
								// Type 17 falls straight down by velocity+10 until it is more than
								// half the screen height below its anchor, then turns and counts
								// like type 5.
								if (sl.posY - sl.anchorY > GameScreen.display.screenHeight / 2)
								{
									sl.setMotion(1, 0, 1);
									game.activeIndex = 2;
									game.player.offsetDraw = true;
									hitCount++;
								}
								else
								{
									sl.posY += sl.velocity + 10;
								}
							}
							else if (sl.animGroup == 1)
							{
								if (sl.isFinished())
								{
									game.activeIndex = -1;
									if (hitCount == 7)
									{
										hitCount = 0;
										game.player.offsetDraw = false;
									}
								}
							}

							break;
						}
				}
				if (sl.hitType == 2)
				{
					// The hitbox comes from the piece's current frame and is moved by the piece's
					// position into the same coordinates as the targets' boxes.
					Rect rs = Animation.getHitBox(game.animationLoader.getFrame(sl.animType, sl.frameNo), sl.animGroup, sl.animSub);
					if (rs != null)
					{
						rs.x += sl.posX;
						rs.y += sl.posY;
						this.applyHitEffect(rs, skill, sl);
					}
				}
			}
			else
			{
				//destroy
				spl.removeElementAt(i);
				// Removing from spl has already shifted later items down, so i still points at the
				// next slot and is not incremented on this path; an index below sortedPieces's size
				// belongs to sortedPieces, the rest to unsortedPieces at i minus that size.
				int bsz = game.sortedPieces.size();
				if (i < bsz)
				{
					game.sortedPieces.removeElementAt(i);
				}
				else
					game.unsortedPieces.removeElementAt(i - bsz);
			}
		}
	}

	public void applyHitEffect(Rect sr, SkillData skill, SkillSlot slot)
	{
		// Side 1 hits entities in game.monsters, side -1 hits the player, and side 0 does nothing.
		if (slot.side == 1)
		{
			int size = game.monsters.size();
			for (int j = 0; j < size; j++)
			{
				Fighter a = (Fighter) game.monsters.elementAt(j);
				// Each monster's box is built from its own current frame and moved by its position
				// before the overlap test.
				Rect r = Animation.buildRect(game.animationLoader.getFrame(a.animType, a.frameNo), a.animGroup, a.animSub);

				r.x += a.posX;
				r.y += a.posY;
			
				if (GraphicsUtil.intersects(r.x, r.y, r.w, r.h, sr.x, sr.y, sr.w, sr.h))
				{
					
					// The per-target limit is checked before hp, so a monster with hp 0 or less is
					// skipped and no hit is recorded for it.
					if (isTargetHitAllowed(a.id, slot, skill.type))
					{
						if (a.hp <= 0)
							continue;
						// Damage is the player's attackBase plus the piece's power from
						// computeStats plus the player's animValue.
						hitMonster(a, game.player.attackBase + slot.power + game.player.animValue, false, slot.direction());
						
						recordHit(a.id, slot);
					}
				}
			}
		}
		else if (slot.side == -1)
		{
			if (game.player.animGroup == 54)
				return;
			
			// Animation group 0 is passed in place of the player's own animGroup when building the
			// box.
			Rect r = Animation.buildRect(game.animationLoader.getFrame(game.player.animType, game.player.frameNo), 0, game.player.animSub);

			r.x += game.player.posX;
			r.y += game.player.posY;
			if (GraphicsUtil.intersects(r.x, r.y, r.w, r.h, sr.x, sr.y, sr.w, sr.h))
			{
				// isHitAllowed counts all hits of the piece together, not per target as on the
				// monster side.
				if (isHitAllowed(slot, skill.type))
				{
					if (game.player.stance == 0)
					{

						if (skill.type == 12)
						{
							// A type 12 piece switches to motion 1 on contact, before the hp
							// check.
							slot.setMotion(1, 0, 1);
						}

						if (game.player.hp <= 0)
							return;

						bumpHits(slot);

						// The skill's status (effect, -1 none) lasts effectValues[1] seconds, at a chance of
						// effectValues[2] percent; GameScreen counts it down and applies it.
						if (skill.effect != -1)
						{
							if (GraphicsUtil.random(100) < skill.effectValues[2])
							{

								game.player.effectType = skill.effect;
								game.player.effectValue = skill.effectValues[0];
								// Seconds are turned into ticks at 25 per second. Example:
								// effectValues {v, 2, 30} gives a 30 percent chance, setting
								// effectTicks to 50.
								game.player.effectTicks = skill.effectValues[1] * 25;
							}
						}

						// Damage uses the owning actor's attackBase and animValue, plus the
						// piece's power.
						hitPlayer(slot.actor, slot.actor.attackBase + slot.power + slot.actor.animValue, false);
					}

				}
			}
		}
		else if (slot.side == 0)  
		{
		}
	}

	/**
	 * A blow of the player on a monster (skill pieces and melee): a knock-back for kinds up to 10
	 * when it hurts, and the pop-up.
	 */
	public void hitMonster(Fighter a, int damage, boolean melee, int dir)
	{
		int total = a.attack(damage, melee, 2);
		// The knock-back of 12 in the piece's direction needs both nonzero damage and a kind of 10
		// or less.
		if (total != 0 && a.info.kind <= 10)
			a.retreat(dir, 12);
		// A critical hit is passed to showDamage with its sign flipped.
		a.showDamage(a.critical ? -total : total);
	}

	/**
	 * A blow on the player (skill pieces and monster bites), none in track 54, outside stance 0 or
	 * once down. The damage shown is negated when the player faces left, and reaching zero hp
	 * knocks the player out and frees the attacker.
	 */
	public void hitPlayer(Actor by, int damage, boolean melee)
	{
		PlayerCharacter p = game.player;
		if (p.animGroup == 54 || p.stance != 0 || p.hp <= 0)
			return;
		int dealt = p.applyDamage(damage, melee);
		if (dealt != 0)
			p.setMotion(p.getDirection(), 8, 1);
		p.showDamage(p.facingLeft ? -dealt : dealt);
		// Knock-out also sets blocking, and clearing the owner's attacking flag lets it act again.
		if (p.hp <= 0)
		{
			by.attacking = false;
			p.knockedOut = true;
			p.blocking = true;
		}
	}

	/**
	 * The limit is 2 for types 2 and 10, 9 for type 9, 3 for type 11 and 1 otherwise. hits is
	 * compared by equality, so with type 11 hits 0, 1 and 2 may land and the third makes it 3,
	 * after which all are refused.
	 */
	boolean isHitAllowed(SkillSlot sp, int type)
	{
		int limit = 1;

		if (type == 10 || type == 2)
		{
			limit = 2;
		}
		else if (type == 9)
		{
			limit = 9;
		}
		else if (type == 11)
		{
			limit = 3;
		}

		if (sp.hits == limit)  
		{
			return false;
		}
		return true;
	}

	void bumpHits(SkillSlot sp)
	{
		sp.hits++;
	}

	/**
	 * hitList holds two-int entries of target id and hit count; each entry matching id is bumped.
	 */
	void recordHit(int id, SkillSlot sp)
	{
		int sz = sp.hitList.size();
		int i = 0;
		for (i = 0; i < sz; i++)
		{
			int[] e = (int[]) sp.hitList.elementAt(i);
			if (e[0] == id)
				e[1]++;
		}
		if (i == sz)
		{
			int[] e = new int[2];
			e[0] = id;
			e[1] = 1;
			sp.hitList.addElement(e);
		}
	}

	// false when the target's hit record already matches the limit of this skill kind
	boolean isTargetHitAllowed(int id, SkillSlot sp, int type)
	{
		// The list is made on first use, so recordHit, which is called after this check, finds it
		// non-null.
		if (sp.hitList == null)
			sp.hitList = new Vector(3);
		int limit = 0;
		// Types 8 and 9 never refuse a target. Types not listed keep limit 0, which no recorded
		// count, starting at 1, equals. Example: type 14 records {id, 1} on the first hit and
		// refuses that id from then on.
		if (type == 8 || type == 9)
			return true;
		else if (type == 14 || type == 11 || type == 15)
			limit = 1;
		else if (type == 6 || type == 7)
			limit = 2;
		else if (type == 20)
			limit = 3;
		int sz = sp.hitList.size();
		for (int i = 0; i < sz; i++)
		{
			int[] e = (int[]) sp.hitList.elementAt(i);
			if (e[0] == id && e[1] == limit)
				return false;
		}

		return true;
	}

	// spawn points for the pieces of a skill pattern
	public Vector buildTargets(int kind, int range, Actor actor)
	{
		// Each element is an int[2] of x and y; a kind with no case gives an empty vector.
		Vector vec = new Vector();
		// Single-point kinds fill this shared array; kinds that add several points make a fresh
		// array for each.
		int[] f = new int[2];
		switch (kind)
		{
			case 3:
				{
					// Four points 30 apart ahead of the actor's facing. Example: actor at (100,
					// 200) facing 3 gives x 130, 160, 190, 220 at y 200.
					for (int j = 0; j < 4; j++)
					{
						int[] e = new int[2];
						e[0] = actor.posX;
						e[1] = actor.posY;

						switch (actor.getDirection())
						{
							case 0:
								e[1] -= 30 * (j + 1);
								break;
							case 1:
								e[1] += 30 * (j + 1);
								break;
							case 2:
								e[0] -= 30 * (j + 1);
								break;
							case 3:
								e[0] += 30 * (j + 1);
								break;
						}
						vec.addElement(e);
					}
					break;
				}
			case 4:
				f[0] = actor.posX;
				f[1] = actor.posY - 1;
				vec.addElement(f);
				break;
			case 5:
				{
					// centre and six corners of a hexagon around the screen centre
					int[][] poly = new int[7][2];
					// The corner offset (r/2)*17/10 is 85 for r 100. Index 0 is the centre, 4 and
					// 6 are left and right, 3 and 5 are above and 1 and 2 are below.
					int r = 100;

					// The screen centre in world terms, shifted 28 right and 28 up.
					int centerX = game.cameraX + 28 + GameScreen.display.screenWidth / 2;
					int centerY = game.cameraY - 28 + GameScreen.display.screenHeight / 2;

					poly[3][0] = centerX - (r / 2);
					poly[3][1] = centerY - (r / 2) * 17 / 10;

					poly[5][0] = centerX + (r / 2);
					poly[5][1] = centerY - (r / 2) * 17 / 10;

					poly[6][0] = centerX + r;
					poly[6][1] = centerY;

					poly[0][0] = centerX;
					poly[0][1] = centerY;

					poly[4][0] = centerX - r;
					poly[4][1] = centerY;

					poly[1][0] = centerX - (r / 2);
					poly[1][1] = centerY + (r / 2) * 17 / 10;

					poly[2][0] = centerX + (r / 2);
					poly[2][1] = centerY + (r / 2) * 17 / 10;

					for (int i = 0; i < poly.length; i++)
					{
						// Every point is then moved up and right by (screenHeight + 100) / 2,
						// which is 210 for a height of 320. From there type 5 pieces travel
						// down-left in updateSprites.
						poly[i][1] = poly[i][1] - (GameScreen.display.screenHeight + r) / 2;
						poly[i][0] = poly[i][0] + (GameScreen.display.screenHeight + r) / 2;
						vec.addElement(poly[i]);
					}
					break;
				}

			case 6:
				f = new int[2];
				f[0] = actor.posX;
				f[1] = actor.posY - 1;
				vec.addElement(f);
				break;
			case 7:
				// Three points share one spot 50 above the actor; spawnPattern spreads them with
				// moveDir.
				for (int j = 0; j < 3; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX;
					e[1] = actor.posY - 50;

					vec.addElement(e);
				}
				break;
			case 8:
				for (int j = 0; j < 3; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX;
					e[1] = actor.posY - 50;

					vec.addElement(e);
				}
				break;
			case 9:
				// Two points, 50 left and 50 right of the actor, 40 above it.
				for (int j = 0; j < 2; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX + (-50 + j * 100);
					e[1] = actor.posY - 40;

					vec.addElement(e);
				}
				break;

			case 10:
				f[0] = actor.posX;
				f[1] = actor.posY - 60;
				vec.addElement(f);
				break;

			case 11:
				// Three points: upper left (-97, -75), just above (0, -31) and upper right (+97,
				// -75).
				for (int j = 0; j < 3; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX;
					e[1] = actor.posY;
					switch (j)
					{
						case 0:
							e[0] -= 97;
							e[1] -= 75;
							break;
						case 1:
							e[1] -= 31;
							break;
						case 2:
							e[0] += 97;
							e[1] -= 75;
							break;
					}
					vec.addElement(e);
				}
				break;
			case 12:
				// Four points in an arc above the actor, outer pair at ±100 and 100 up, inner pair
				// at ±52 and 80 up.
				for (int j = 0; j < 4; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX;
					e[1] = actor.posY;
					switch (j)
					{
						case 0:
							e[0] -= 100;
							e[1] -= 100;
							break;
						case 1:
							e[0] -= 52;
							e[1] -= 80;
							break;
						case 2:
							e[0] += 52;
							e[1] -= 80;
							break;
						case 3:
							e[0] += 100;
							e[1] -= 100;
							break;
					}
					vec.addElement(e);
				}
				break;

			case 13:
				// Five points on the player, 1 above, which type 13 pieces then keep snapping to.
				for (int j = 0; j < 5; j++)
				{
					int[] e = new int[2];
					e[0] = game.player.posX;
					e[1] = game.player.posY - 1;
					vec.addElement(e);
				}
				break;
			case 14:
				// The start point depends on facing: 30 above for 0, 1 below for 1, 15 left and up
				// for 2, 15 right and up for 3.
				switch (actor.getDirection())
				{
					case 0:
						f[0] = actor.posX;
						f[1] = actor.posY - 30;
						break;
					case 1:
						f[0] = actor.posX;
						f[1] = actor.posY + 1;
						break;
					case 2:
						f[0] = actor.posX - 15;
						f[1] = actor.posY - 15;
						break;
					case 3:
						f[0] = actor.posX + 15;
						f[1] = actor.posY - 15;
						break;
				}

				vec.addElement(f);
				break;
			case 15:
				for (int j = 0; j < 3; j++)
				{
					// For ring j, points 0 to 7 go round the actor, each pushed 30*j further out.
					// Point 4 of ring 0 sits exactly on the actor.
					for (int i = 0; i < 8; i++)
					{
						int[] e = new int[2];
						e[0] = actor.posX;
						e[1] = actor.posY;
						switch (i)
						{
							case 0:
								e[1] -= 42 + j * 30;
								break;
							case 1:
								e[0] += 16;
								e[1] -= 36;
								e[0] += j * 30;
								e[1] -= j * 30;
								break;
							case 2:
								e[0] += 20;
								e[1] -= 20;
								e[0] += 30 * j;
								break;
							case 3:
								e[0] += 12;
								e[1] -= 8;
								e[0] += 30 * j;
								e[1] += 30 * j;
								break;
							case 4:
								e[1] += j * 30;
								break;
							case 5:
								e[0] -= 12;
								e[1] -= 8;
								e[0] -= 30 * j;
								e[1] += 30 * j;
								break;
							case 6:
								e[0] -= 20;
								e[1] -= 20;
								e[0] -= j * 30;
								break;
							case 7:
								e[0] -= 16;
								e[1] -= 36;
								e[0] -= 30 * j;
								e[1] -= 30 * j;
								break;
						}
						vec.addElement(e);
					}
				}
				break;

			case 16:
				for (int j = 0; j < 10; j++)
				{
					int[] e = new int[2];
					e[0] = actor.posX;
					e[1] = actor.posY;
					// j % 4 picks above by 80, below by 20, or 60 left or right and 35 up, the
					// same index spawnPattern uses as moveDir.
					switch (j % 4)
					{
						case 0:
							e[1] -= 80;
							break;
						case 1:
							e[1] += 20;
							break;
						case 2:
							e[0] -= 60;
							e[1] -= 35;
							break;
						case 3:
							e[0] += 60;
							e[1] -= 35;
							break;
					}
					vec.addElement(e);
				}
				break;

			case 17:
				{
					// centre and six corners of a hexagon around the screen centre
					int[][] poly = new int[7][2];
					int r = 100;

					// Unlike type 5, the centre has no 28 offset and the points are only lifted by
					// half the screen height. Type 17 pieces then fall until they pass their
					// anchor by that same amount.
					int centerX = game.cameraX + GameScreen.display.screenWidth / 2;
					int centerY = game.cameraY + GameScreen.display.screenHeight / 2;

					poly[3][0] = centerX - (r / 2);
					poly[3][1] = centerY - (r / 2) * 17 / 10;

					poly[5][0] = centerX + (r / 2);
					poly[5][1] = centerY - (r / 2) * 17 / 10;

					poly[6][0] = centerX + r;
					poly[6][1] = centerY;

					poly[0][0] = centerX;
					poly[0][1] = centerY;

					poly[4][0] = centerX - r;
					poly[4][1] = centerY;

					poly[1][0] = centerX - (r / 2);
					poly[1][1] = centerY + (r / 2) * 17 / 10;

					poly[2][0] = centerX + (r / 2);
					poly[2][1] = centerY + (r / 2) * 17 / 10;

					for (int i = 0; i < poly.length; i++)
					{
						poly[i][1] = poly[i][1] - GameScreen.display.screenHeight / 2;
						vec.addElement(poly[i]);
					}

					break;
				}
			case 18:
				// One point for each facing, matching spawnPattern setting piece i's motion to
				// direction i.
				for (int j = 0; j < 4; j++)
				{
					f = new int[2];
					switch (j)
					{
						case 0:
							f[0] = actor.posX;
							f[1] = actor.posY - 30;
							break;
						case 1:
							f[0] = actor.posX;
							f[1] = actor.posY + 1;
							break;
						case 2:
							f[0] = actor.posX - 15;
							f[1] = actor.posY - 15;
							break;
						case 3:
							f[0] = actor.posX + 15;
							f[1] = actor.posY - 15;
							break;
					}

					vec.addElement(f);
				}
				break;
			case 19:
				// On actor frame 1 one piece is placed on every monster within range of the
				// actor, possibly none; otherwise a single piece is placed on the player.
				if (actor.frameNo == 1)
				{
					for (int j = 0; j < game.monsters.size(); j++)
					{
						// Each monster's distance to the actor is tested against the range passed
						// in, which spawnPattern takes from the slot's range.
						if (GraphicsUtil.withinRange(actor.posX, actor.posY, ((Fighter) game.monsters.elementAt(j)).posX, ((Fighter) game.monsters.elementAt(j)).posY, range))
						{
							int[] e = new int[2];
							e[0] = ((Fighter) game.monsters.elementAt(j)).posX;
							e[1] = ((Fighter) game.monsters.elementAt(j)).posY + 1;
							vec.addElement(e);
						}
					}
				}
				else
				{
					f = new int[2];
					f[0] = game.player.posX;
					f[1] = game.player.posY + 1;
					vec.addElement(f);
				}

				break;
			case 20:
				// The mirror of kind 14's layout: facing 0 starts on the actor, 1 starts 30 above,
				// 2 starts 15 right and 3 starts 15 left, all but 0 and 1 also 15 up.
				switch (actor.getDirection())
				{
					case 0:
						f[0] = actor.posX;
						f[1] = actor.posY;
						break;
					case 1:
						f[0] = actor.posX;
						f[1] = actor.posY - 30;
						break;
					case 2:
						f[0] = actor.posX + 15;
						f[1] = actor.posY - 15;
						break;
					case 3:
						f[0] = actor.posX - 15;
						f[1] = actor.posY - 15;
						break;
				}

				vec.addElement(f);
				break;
		}
		return vec;
	}

}
