/**
 * Drives the enemy fighters each frame against one player. updateBots measures each fighter's
 * distance to the player, picks movement sequences from each fighter's subState, and collects
 * unblocked nearby fighters as attack candidates. It then chooses one target and steps it through
 * the approach, wind-up and strike state machine kept in phase. The static targetIndex is mirrored
 * into player.targetIndex and read with ActorController's attackerCount and lockedEnemy.
 * applyPlayerHit runs at the end of each update, or early when a fighter in subState 10 is met,
 * and turns a defeated target over to subState 2.
 */
public final class BotController {
	/**
	 * Static, so every controller shares it; -1 means no target, otherwise it indexes fighters.
	 */
	public static byte targetIndex;
	private Fighter[] fighters = null;
	private byte count;
	private PlayerCharacter player;
	private float[] playerMatrix;
	/**
	 * Phase 0 closes in on the target, 1 waits for the attack window, 2 resolves the strike, and 3
	 * returns to 1 once the target idles in sequence 0.
	 */
	private byte phase;
	private int idleTimer;
	/**
	 * Milliseconds accumulated in phase 1; a strike is chosen once it passes attackWindow, and it
	 * restarts after three hits on the player.
	 */
	private int chargeTimer = 0;
	private boolean engaged;
	/**
	 * Per-fighter flag, 1 when the fighter is level with the player, not behind a wall and between
	 * 5 and 17 units away.
	 */
	private byte[] canAttack = null;
	/**
	 * Holds getNumber() values of this frame's unblocked fighters; ActorController.attackerCount
	 * is the fill count.
	 */
	private byte[] candidates;
	private boolean searching;
	/**
	 * One timer shared by all fighters, timing the subState 2, 3 and 4 sequences.
	 */
	private int actionTimer;
	private byte hitCount;
	/**
	 * 500 ms for mirrored fighters, 1000 for attacking ones, 1500 otherwise.
	 */
	private int attackWindow;
	private byte lastTarget = -1;

	/**
	 * Both arrays are sized to enemies.length, and count is stored as a byte, so more than 127
	 * enemies would wrap.
	 */
	public BotController(Fighter[] enemies, PlayerCharacter owner) {
		player = owner;
		// Keeps the owner's matrix array itself; elements 3, 7 and 11 are read as the player's x,
		// y and z position.
		playerMatrix = owner.matrix;
		fighters = enemies;
		count = (byte) enemies.length;
		targetIndex = -1;
		canAttack = new byte[count];
		candidates = new byte[count];
	}

	protected final void updateBots() {
		for (int i = 0; i < count; ++i) {
			fighters[i].measureTo(playerMatrix[3], playerMatrix[11]);
			// A fighter in subState 10 is pushed along its forward axis inside a frame window and
			// then set to subState 8; the method applies the hit and returns, so the remaining
			// fighters and targeting wait until the next frame.
			if (fighters[i].subState == 10) {
				if (fighters[i].mirrored) {
					if (!fighters[i].airborne && fighters[i].frame > 11501 && fighters[i].frame < 11850) {
						// The speed scales with frame time; at 16 ms the velocity is 0.096,
						// negative for mirrored fighters.
						fighters[i].setForwardVelocity(
								-((float) GameState.frameDelta * 0.006F));
					} else if (fighters[i].frame > 11850 && fighters[i].health > 0) {
						fighters[i].subState = 8;
					}
				} else if (!fighters[i].airborne && fighters[i].frame > 2170 && fighters[i].frame < 2400) {
					fighters[i].setForwardVelocity(
							(float) GameState.frameDelta * 0.006F);
				} else if (fighters[i].frame > 2400 && fighters[i].health > 0) {
					fighters[i].subState = 8;
				}

				this.applyPlayerHit();
				return;
			}

			if (fighters[i].mirrored && fighters[i].subState == 8) {
				// A distance of 100 fails every range test below this frame.
				fighters[i].distance = 100.0F;
				fighters[i].sequenceIndex = 0;
			}

			// Exact equality of y positions is required, so only fighters on the player's level
			// engage.
			float heightDiff = fighters[i].matrix[7] - player.matrix[7];
			if ((fighters[i].distance < 20.0F || !fighters[i].behindWall && heightDiff == 0.0F)
					&& !fighters[i].behindWall) {
				fighters[i].target.x = playerMatrix[3];
				fighters[i].target.z = playerMatrix[11];
			}

			if (fighters[i].behindWall && fighters[i].pathDistance < 0.6F) {
				fighters[i].subState = 0;
			}

			// Both bounds are strict, so a fighter at exactly 5 or 17 units cannot attack.
			if (!fighters[i].behindWall && fighters[i].distance < 17.0F && fighters[i].distance > 5.0F
					&& heightDiff == 0.0F) {
				canAttack[i] = 1;
			} else {
				canAttack[i] = 0;
			}

			if (ActorController.attackerCount == 0 && fighters[i].distance < 10.0F
					&& playerMatrix[7] == fighters[i].matrix[7]) {
				if (player.targetIndex != -1) {
					lastTarget = (byte) player.targetIndex;
				}

				// The player's remembered target keeps the lock unless it is in subState 10;
				// otherwise this fighter is locked and the memory cleared.
				if (lastTarget != -1 && fighters[lastTarget].subState != 10) {
					ActorController.lockedEnemy = lastTarget;
				} else {
					ActorController.lockedEnemy = (byte) i;
					lastTarget = -1;
				}
			}

			if (!fighters[i].behindWall && fighters[i].distance < 10.0F && fighters[i].health > 0
					&& heightDiff == 0.0F) {
				// counts other bots standing in front of this one
				float blockers = 0.0F;

				for (int other = 0; other < count && other != i; ++other) {
					float otherHeight = fighters[other].matrix[7] - player.matrix[7];
					Vector3 dir = new Vector3(fighters[i].matrix[3] - fighters[other].matrix[3],
							fighters[i].matrix[7] - fighters[other].matrix[7],
							fighters[i].matrix[11] - fighters[other].matrix[11]);
					// A dot product above 0.8 with this fighter's forward column puts the other
					// fighter within about 37 degrees, counting it as a blocker.
					dir.normalize();
					if (dir.x * fighters[i].matrix[2] + dir.y * fighters[i].matrix[6]
							+ dir.z * fighters[i].matrix[10] > 0.8F && otherHeight == 0.0F
							&& fighters[i].distance > 7.0F) {
						++blockers;
					}
				}

				// Only unblocked fighters become candidates, and attackerCount is also the next
				// free slot in candidates.
				if (blockers == 0.0F) {
					candidates[ActorController.attackerCount] = fighters[i].getNumber();
					++ActorController.attackerCount;
				}

				searching = false;
			}

			if (fighters[i].subState == 0) {
				// The sequenceIndex checks keep the sequence from restarting every frame.
				if (fighters[i].sequenceIndex != 1) {
					fighters[i].setSequence((byte) 1);
				}
			} else {
				if (fighters[i].subState == 1 && heightDiff == 0.0F) {
					// Fighters that are not the target use sequence 2 beyond 9 units and sequence
					// 0 within 9 units.
					if (i != targetIndex) {
						if (fighters[i].distance > 9.0F) {
							if (fighters[i].sequenceIndex != 2) {
								fighters[i].setSequence((byte) 2);
							}
						} else if (fighters[i].sequenceIndex != 0) {
							fighters[i].setSequence((byte) 0);
						}
					} else if (i == targetIndex) {
						// When far away, the target is not moved out of attack sequences 9 to 14,
						// so a swing in progress is not cut short.
						if (fighters[i].distance > 9.0F && fighters[i].sequenceIndex != 2
								&& fighters[i].sequenceIndex != 9 && fighters[i].sequenceIndex != 10
								&& fighters[i].sequenceIndex != 11
								&& fighters[i].sequenceIndex != 12
								&& fighters[i].sequenceIndex != 13
								&& fighters[i].sequenceIndex != 14) {
							fighters[i].setSequence((byte) 2);
						}

						if (fighters[i].distance < 9.0F && fighters[i].sequenceIndex == 2) {
							fighters[i].setSequence((byte) 0);
						}
					}
				}

				// A target that leaves the player's level falls back to subState 0 and the target
				// is cleared.
				if (fighters[i].subState == 1 && heightDiff != 0.0F && i == targetIndex) {
					fighters[i].subState = 0;
					targetIndex = -1;
				} else {
					if (fighters[i].subState == 2) {
						// SubState 2 waits out the current sequence's length (end frame minus
						// start frame, for example 2000 - 501 = 1499 ms), then goes to subState 4
						// with sequence 16, or to subState 3 with sequence 17 while the player is
						// attack-locked.
						if (!player.attackLocked && fighters[i].subState == 2) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= fighters[i].sequences[fighters[i].sequenceIndex][1]
									- fighters[i].sequences[fighters[i].sequenceIndex][0]) {
								fighters[i].subState = 4;
								fighters[i].setSequence((byte) 16);
								actionTimer = 0;
								fighters[i].hasDrop = true;
								fighters[i].showBlood = true;
							}
						} else if (player.attackLocked && fighters[i].subState != 3) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= fighters[i].sequences[fighters[i].sequenceIndex][1]
									- fighters[i].sequences[fighters[i].sequenceIndex][0]) {
								fighters[i].subState = 3;
								fighters[i].setSequence((byte) 17);
								actionTimer = 0;
								fighters[i].hasDrop = true;
								fighters[i].showBlood = true;
							}
						}
					}

					// Both follow-up subStates hold for more than 2000 ms and then end in subState
					// 10; subState 3 also releases player.attackLocked.
					if (fighters[i].subState == 3) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							fighters[i].setSequence((byte) 15);
							fighters[i].subState = 10;
							fighters[i].animating = false;
							fighters[i].hasDrop = false;
							fighters[i].showBlood = false;
							player.attackLocked = false;
						} else {
							fighters[i].setSequence((byte) 17);
						}
					}

					if (fighters[i].subState == 4) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							fighters[i].setSequence((byte) 16);
							fighters[i].subState = 10;
							fighters[i].hasDrop = false;
							fighters[i].showBlood = false;
						} else {
							fighters[i].setSequence((byte) 19);
						}
					}
				}
			}
		}

		// Fighter.retarget gates a new choice: a single candidate is taken directly, and several
		// are picked at random unless the player is attack-locked; the stored number minus one is
		// used as the fighter index.
		if (ActorController.attackerCount > 0 && Fighter.retarget) {
			Fighter.retarget = false;
			if (ActorController.attackerCount == 1) {
				targetIndex = (byte) (candidates[ActorController.attackerCount - 1] - 1);
			} else if (ActorController.attackerCount != 0 && !player.attackLocked) {
				int pick = MainCanvas.random.nextInt(ActorController.attackerCount);
				targetIndex = (byte) (candidates[pick] - 1);
			}

			searching = false;
			player.targetIndex = targetIndex;
		} else if (ActorController.attackerCount == 0 && !searching) {
			searching = true;
			Fighter.retarget = true;
			targetIndex = -1;
			player.targetIndex = targetIndex;
		}

		if (targetIndex != -1) {
			switch (phase) {
				case 0:
					// Beyond 8 units the target walks with sequence 1; within 8 units and in the
					// open it stops and enters phase 1.
					if (fighters[targetIndex].distance > 8.0F) {
						if (fighters[targetIndex].sequenceIndex != 1) {
							fighters[targetIndex].setSequence((byte) 1);
						}
						break;
					}

					if (!fighters[targetIndex].behindWall) {
						phase = 1;
						fighters[targetIndex].stopMoving();
					}
					break;
				case 1:
					chargeTimer += GameState.frameDelta;
					if (hitCount >= 3) {
						chargeTimer = 0;
						hitCount = 0;
					}

					// Phase 1 acts only while the target idles in sequence 0; leaving the 9-unit
					// range or going behind a wall drops back to phase 0.
					if (fighters[targetIndex].sequenceIndex == 0) {
						if (fighters[targetIndex].distance < 9.0F && !fighters[targetIndex].behindWall) {
							engaged = true;
							// Sequence 5 plays when player.sequenceIndex is 10, or when it is 6
							// and the target has taken more than 3 hits; the strike is skipped
							// that frame.
							if (fighters[targetIndex].hitsTaken > 3 && player.sequenceIndex == 6
									|| player.sequenceIndex == 10) {
								fighters[targetIndex].setSequence((byte) 5);
								fighters[targetIndex].hitsTaken = 0;
								break;
							}

							if (fighters[targetIndex].mirrored) {
								attackWindow = 500;
							} else if (fighters[targetIndex].attacking) {
								attackWindow = 1000;
							} else {
								attackWindow = 1500;
							}

							if (chargeTimer > attackWindow) {
								// Mirrored fighters chain by lastAttack: one random half steps 9
								// to 12 to 13, falling back to 9; the other half steps 10 to 11,
								// falling back to 10.
								if (fighters[targetIndex].mirrored) {
									if (MainCanvas.random.nextInt(2) == 0) {
										if (fighters[targetIndex].lastAttack == 9) {
											fighters[targetIndex].setSequence((byte) 12);
										} else if (fighters[targetIndex].lastAttack == 12) {
											fighters[targetIndex].setSequence((byte) 13);
										} else {
											fighters[targetIndex].setSequence((byte) 9);
										}

										fighters[targetIndex].lastAttack =
												fighters[targetIndex].sequenceIndex;
									} else {
										if (fighters[targetIndex].lastAttack == 10) {
											fighters[targetIndex].setSequence((byte) 11);
										} else {
											fighters[targetIndex].setSequence((byte) 10);
										}

										fighters[targetIndex].lastAttack =
												fighters[targetIndex].sequenceIndex;
									}
								} else if (!fighters[targetIndex].attacking) {
									// A random pick of 9 to 11 that equals lastAttack is bumped to
									// the next in the cycle 9, 10, 11, 9; for example, a last
									// attack of 10 and a pick of 10 give 11.
									int pick;
									if (fighters[targetIndex].lastAttack
											== (pick = 9 + MainCanvas.random.nextInt(3))) {
										if (fighters[targetIndex].lastAttack == 9) {
											fighters[targetIndex].setSequence((byte) 10);
										} else if (fighters[targetIndex].lastAttack == 10) {
											fighters[targetIndex].setSequence((byte) 11);
										} else {
											fighters[targetIndex].setSequence((byte) 9);
										}
									} else {
										fighters[targetIndex].setSequence((byte) pick);
									}

									fighters[targetIndex].lastAttack =
											fighters[targetIndex].sequenceIndex;
								} else {
									// The same no-repeat rule over 12 to 14 applies to fighters
									// already attacking.
									int pick;
									if (fighters[targetIndex].lastAttack
											== (pick = 12 + MainCanvas.random.nextInt(3))) {
										if (fighters[targetIndex].lastAttack == 12) {
											fighters[targetIndex].setSequence((byte) 13);
										} else if (fighters[targetIndex].lastAttack == 13) {
											fighters[targetIndex].setSequence((byte) 14);
										} else {
											fighters[targetIndex].setSequence((byte) 12);
										}
									} else {
										fighters[targetIndex].setSequence((byte) pick);
									}

									fighters[targetIndex].lastAttack =
											fighters[targetIndex].sequenceIndex;
								}

								phase = 2;
							}
						} else {
							phase = 0;
						}
					}
					break;
				case 2:
					if (fighters[targetIndex].distance < 9.0F
							&& fighters[targetIndex].isInHitRange() && PlayScreen.playerHealth > 0) {
						// The player counters with sequence 4 once the target's frame has passed
						// the third value of its sequence row.
						if (player.sequenceIndex == 4 && engaged && targetIndex != -1
								&& fighters[targetIndex].sequenceIndex != 3
								&& fighters[targetIndex].distance < 8.0F
								&& fighters[targetIndex].frame
										> fighters[targetIndex].sequences[fighters[targetIndex].sequenceIndex][2]
								&& PlayScreen.playerHealth > 0) {
							// A forward dot product below -0.96 means the two face each other
							// within about 16 degrees, so the counter lands; otherwise the player
							// is struck.
							if (player.matrix[2] * fighters[targetIndex].matrix[2]
									+ player.matrix[6] * fighters[targetIndex].matrix[6]
									+ player.matrix[10] * fighters[targetIndex].matrix[10]
									< -0.96F) {
								fighters[targetIndex].setSequence((byte) 3);
								engaged = false;
								ActorController.sparklePending = true;
								player.setSequence((byte) 12);
							} else {
								player.setSequence((byte) 2);
								player.effectActive = true;
							}
						}

						// Unless the player is already in sequence 2, 4 or 12, the hit costs 4
						// health from a mirrored fighter and 3 from others.
						if (player.sequenceIndex != 2 && player.sequenceIndex != 4 && player.sequenceIndex != 12) {
							player.setSequence((byte) 2);
							if (fighters[targetIndex].mirrored) {
								PlayScreen.playerHealth -= 4;
							} else {
								PlayScreen.playerHealth -= 3;
							}

							if (GameState.ui.vibrationState == 1) {
								MainMIDlet.vibrationOn = true;
								MainMIDlet.vibrate();
							}

							int nearby = 0;

							for (int other = 0; other < count; ++other) {
								if (other != targetIndex && fighters[other].distance < 6.0F) {
									++nearby;
								}
							}

							// The player's subState becomes 1 only when no other fighter is within
							// 6 units.
							if (nearby == 0) {
								player.subState = 1;
							}

							player.effectActive = true;
							player.struck = true;
							Fighter.retarget = true;
							++hitCount;
							// The player's forward axis is turned to match the attacker (copied if
							// mirrored, negated otherwise), and elements 0 and 8 are set to the
							// perpendicular (z, -x) so the x axis stays square to it.
							if (fighters[targetIndex].mirrored) {
								player.matrix[2] = fighters[targetIndex].matrix[2];
								player.matrix[10] = fighters[targetIndex].matrix[10];
								player.matrix[0] = fighters[targetIndex].matrix[10];
								player.matrix[8] = -fighters[targetIndex].matrix[2];
							} else {
								player.matrix[2] = -fighters[targetIndex].matrix[2];
								player.matrix[10] = -fighters[targetIndex].matrix[10];
								player.matrix[0] = -fighters[targetIndex].matrix[10];
								player.matrix[8] = fighters[targetIndex].matrix[2];
							}
						}
						break;
					}

					// Out of range, a target idling in sequence 0 for more than 200 ms disengages
					// and asks for a new target.
					if (fighters[targetIndex].sequenceIndex == 0) {
						idleTimer += GameState.frameDelta;
						if (idleTimer > 200) {
							engaged = false;
							idleTimer = 0;
							phase = 0;
							Fighter.retarget = true;
						}
					} else if (fighters[targetIndex].distance <= 9.0F
							&& (fighters[targetIndex].sequenceIndex != 0 || fighters[targetIndex].sequenceIndex == 2)
							&& fighters[targetIndex].sequenceIndex != 4
							&& fighters[targetIndex].sequenceIndex != 9
							&& fighters[targetIndex].sequenceIndex != 10
							&& fighters[targetIndex].sequenceIndex != 11
							&& fighters[targetIndex].sequenceIndex != 12
							&& fighters[targetIndex].sequenceIndex != 13
							&& fighters[targetIndex].sequenceIndex != 14
							&& fighters[targetIndex].sequenceIndex != 3
							&& fighters[targetIndex].sequenceIndex != 8
							&& fighters[targetIndex].sequenceIndex != 7) {
						fighters[targetIndex].setSequence((byte) 0);
					}
					break;
				case 3:
					if (fighters[targetIndex].sequenceIndex == 0) {
						phase = 1;
					}
			}

			// While the attack-locked player is in sequence 11, the target is held in sequence 0.
			if (player.attackLocked && fighters[targetIndex].sequenceIndex != 0 && player.sequenceIndex == 11) {
				fighters[targetIndex].setSequence((byte) 0);
			}
		}

		this.applyPlayerHit();
	}

	/**
	 * A hit lands only when the target faces the player above 0.8, is not already in sequences 4
	 * to 8, is alive, and the player is in hit range.
	 */
	private void applyPlayerHit() {
		if (targetIndex != -1 && fighters[targetIndex].playerFacing > 0.8F
				&& fighters[targetIndex].sequenceIndex != 4 && fighters[targetIndex].sequenceIndex != 5
				&& fighters[targetIndex].sequenceIndex != 6 && fighters[targetIndex].sequenceIndex != 7
				&& fighters[targetIndex].sequenceIndex != 8 && player.isInHitRange()
				&& fighters[targetIndex].health > 0) {
			fighters[targetIndex].setSequence((byte) 4);
			if (player.attackLocked) {
				// An attack-locked hit at power 59 deals 50 to mirrored fighters or 120 to others,
				// then drops power to 9; below that power the lock is released and only mirrored
				// fighters lose 5.
				if (fighters[targetIndex].mirrored && PlayScreen.power == 59) {
					fighters[targetIndex].health -= 50;
				} else if (PlayScreen.power == 59) {
					fighters[targetIndex].health -= 120;
					fighters[targetIndex].animating = true;
					fighters[targetIndex].damage = 12;
				} else {
					player.attackLocked = false;
					if (fighters[targetIndex].mirrored) {
						fighters[targetIndex].health -= 5;
					}
				}

				fighters[targetIndex].hit = true;
				if (PlayScreen.power == 59) {
					PlayScreen.power -= 50;
				}
			} else {
				// Normal hits deal 5 to mirrored fighters, 10 to attacking ones and 20 otherwise.
				if (fighters[targetIndex].mirrored) {
					fighters[targetIndex].health -= 5;
				} else if (fighters[targetIndex].attacking) {
					fighters[targetIndex].health -= 10;
					++fighters[targetIndex].damage;
				} else {
					fighters[targetIndex].health -= 20;
					fighters[targetIndex].damage += 2;
				}

				fighters[targetIndex].effectActive = true;
				fighters[targetIndex].struck = true;
				fighters[targetIndex].hit = true;
			}

			// Each landed hit adds 3, so a second hit reaches 6 and passes phase 1's check for
			// more than 3.
			fighters[targetIndex].hitsTaken += 3;
			// A defeated target goes to subState 2 for the timed death in updateBots;
			// player.targetIndex keeps its index while targetIndex is cleared.
			if (fighters[targetIndex].health <= 0) {
				phase = 0;
				if (!player.attackLocked) {
					fighters[targetIndex].setSequence((byte) 7);
				} else if (player.attackLocked) {
					fighters[targetIndex].setSequence((byte) 8);
				}

				fighters[targetIndex].subState = 2;
				player.targetIndex = targetIndex;
				actionTimer = 0;
				targetIndex = -1;
			} else {
				// A survivor enters subState 10, which updateBots handles at the top of its next
				// pass.
				fighters[targetIndex].subState = 10;
			}
		}

	}
}
