public final class BotController {
	public static byte targetIndex;
	private Fighter[] karts = null;
	private byte count;
	private Player2 player;
	private float[] playerMatrix;
	private byte phase;
	private int idleTimer;
	private int chargeTimer = 0;
	private boolean engaged;
	private byte[] canAttack = null;
	private byte[] candidates;
	private boolean searching;
	private int actionTimer;
	private byte hitCount;
	private int attackWindow;
	private byte lastTarget = -1;

	public BotController(Fighter[] fighters, Player2 owner) {
		player = owner;
		playerMatrix = owner.matrix;
		karts = fighters;
		count = (byte) fighters.length;
		targetIndex = -1;
		canAttack = new byte[count];
		candidates = new byte[count];
	}

	protected final void updateBots() {
		for (int i = 0; i < count; ++i) {
			karts[i].faceTowards(playerMatrix[3], playerMatrix[11]);
			if (karts[i].subState == 10) {
				if (karts[i].mirrored) {
					if (!karts[i].airborne && karts[i].frame > 11501 && karts[i].frame < 11850) {
						karts[i].setForwardVelocity(
								-((float) GameState.frameDelta * 0.006F));
					} else if (karts[i].frame > 11850 && karts[i].health > 0) {
						karts[i].subState = 8;
					}
				} else if (!karts[i].airborne && karts[i].frame > 2170 && karts[i].frame < 2400) {
					karts[i].setForwardVelocity(
							(float) GameState.frameDelta * 0.006F);
				} else if (karts[i].frame > 2400 && karts[i].health > 0) {
					karts[i].subState = 8;
				}

				this.tryAttack();
				return;
			}

			if (karts[i].mirrored && karts[i].subState == 8) {
				karts[i].distance = 100.0F;
				karts[i].sequenceIndex = 0;
			}

			float heightDiff = karts[i].matrix[7] - player.matrix[7];
			if ((karts[i].distance < 20.0F || !karts[i].behindWall && heightDiff == 0.0F)
					&& !karts[i].behindWall) {
				karts[i].target.x = playerMatrix[3];
				karts[i].target.z = playerMatrix[11];
			}

			if (karts[i].behindWall && karts[i].pathDistance < 0.6F) {
				karts[i].subState = 0;
			}

			if (!karts[i].behindWall && karts[i].distance < 17.0F && karts[i].distance > 5.0F
					&& heightDiff == 0.0F) {
				canAttack[i] = 1;
			} else {
				canAttack[i] = 0;
			}

			if (ActorController.attackerCount == 0 && karts[i].distance < 10.0F
					&& playerMatrix[7] == karts[i].matrix[7]) {
				if (player.targetIndex != -1) {
					lastTarget = (byte) player.targetIndex;
				}

				if (lastTarget != -1 && karts[lastTarget].subState != 10) {
					ActorController.lockedEnemy = lastTarget;
				} else {
					ActorController.lockedEnemy = (byte) i;
					lastTarget = -1;
				}
			}

			if (!karts[i].behindWall && karts[i].distance < 10.0F && karts[i].health > 0
					&& heightDiff == 0.0F) {
				// counts other bots standing in front of this one
				float blockers = 0.0F;

				for (int other = 0; other < count; ++other) {
					float otherHeight = karts[other].matrix[7] - player.matrix[7];
					Vector3 dir;
					(dir = new Vector3(karts[i].matrix[3] - karts[other].matrix[3],
							karts[i].matrix[7] - karts[other].matrix[7],
							karts[i].matrix[11] - karts[other].matrix[11])).normalize();
					float facing;
					if ((facing = dir.x * karts[i].matrix[2] + dir.y * karts[i].matrix[6]
							+ dir.z * karts[i].matrix[10]) > 0.8F && otherHeight == 0.0F
							&& karts[i].distance > 7.0F && other != i) {
						++blockers;
					}
				}

				if (blockers == 0.0F) {
					candidates[ActorController.attackerCount] = karts[i].getNumber();
					++ActorController.attackerCount;
				}

				searching = false;
			}

			if (karts[i].subState == 0) {
				if (karts[i].sequenceIndex != 1) {
					karts[i].setSequence((byte) 1);
				}
			} else {
				if (karts[i].subState == 1 && heightDiff == 0.0F) {
					if (i != targetIndex) {
						if (karts[i].distance > 9.0F) {
							if (karts[i].sequenceIndex != 2) {
								karts[i].setSequence((byte) 2);
							}
						} else if (karts[i].sequenceIndex != 0) {
							karts[i].setSequence((byte) 0);
						}
					} else if (i == targetIndex) {
						if (karts[i].distance > 9.0F && karts[i].sequenceIndex != 2
								&& karts[i].sequenceIndex != 9 && karts[i].sequenceIndex != 10
								&& karts[i].sequenceIndex != 11
								&& karts[i].sequenceIndex != 12
								&& karts[i].sequenceIndex != 13
								&& karts[i].sequenceIndex != 14) {
							karts[i].setSequence((byte) 2);
						}

						if (karts[i].distance < 9.0F && karts[i].sequenceIndex == 2) {
							karts[i].setSequence((byte) 0);
						}
					}
				}

				if (karts[i].subState == 1 && heightDiff != 0.0F && i == targetIndex) {
					karts[i].subState = 0;
					targetIndex = -1;
				} else {
					if (karts[i].subState == 2) {
						if (!player.attackLocked && karts[i].subState == 2) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= karts[i].sequences[karts[i].sequenceIndex][1]
									- karts[i].sequences[karts[i].sequenceIndex][0]) {
								karts[i].subState = 4;
								karts[i].setSequence((byte) 16);
								actionTimer = 0;
								karts[i].hasDrop = true;
								karts[i].showBlood = true;
							}
						} else if (player.attackLocked && karts[i].subState != 3) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= karts[i].sequences[karts[i].sequenceIndex][1]
									- karts[i].sequences[karts[i].sequenceIndex][0]) {
								karts[i].subState = 3;
								karts[i].setSequence((byte) 17);
								actionTimer = 0;
								karts[i].hasDrop = true;
								karts[i].showBlood = true;
							}
						}
					}

					if (karts[i].subState == 3) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							karts[i].setSequence((byte) 15);
							karts[i].subState = 10;
							karts[i].animating = false;
							karts[i].hasDrop = false;
							karts[i].showBlood = false;
							player.attackLocked = false;
						} else {
							karts[i].setSequence((byte) 17);
						}
					}

					if (karts[i].subState == 4) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							karts[i].setSequence((byte) 16);
							karts[i].subState = 10;
							karts[i].hasDrop = false;
							karts[i].showBlood = false;
						} else {
							karts[i].setSequence((byte) 19);
						}
					}
				}
			}
		}

		if (ActorController.attackerCount > 0 && Fighter.retarget) {
			Fighter.retarget = false;
			if (ActorController.attackerCount == 1) {
				targetIndex = (byte) (candidates[ActorController.attackerCount - 1] - 1);
			} else if (ActorController.attackerCount != 0 && !player.attackLocked) {
				int pick = Display2.random.nextInt(ActorController.attackerCount);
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
					if (karts[targetIndex].distance > 8.0F) {
						if (karts[targetIndex].sequenceIndex != 1) {
							karts[targetIndex].setSequence((byte) 1);
						}
						break;
					}

					if (!karts[targetIndex].behindWall) {
						phase = 1;
						karts[targetIndex].stopMoving();
					}
					break;
				case 1:
					chargeTimer += GameState.frameDelta;
					if (hitCount >= 3) {
						chargeTimer = 0;
						hitCount = 0;
					}

					if (karts[targetIndex].sequenceIndex == 0) {
						if (karts[targetIndex].distance < 9.0F && !karts[targetIndex].behindWall) {
							engaged = true;
							if (karts[targetIndex].hitsTaken > 3 && player.sequenceIndex == 6
									|| player.sequenceIndex == 10) {
								karts[targetIndex].setSequence((byte) 5);
								karts[targetIndex].hitsTaken = 0;
								break;
							}

							if (karts[targetIndex].mirrored) {
								attackWindow = 500;
							} else if (karts[targetIndex].attacking) {
								attackWindow = 1000;
							} else {
								attackWindow = 1500;
							}

							if (chargeTimer > attackWindow) {
								if (karts[targetIndex].mirrored) {
									if (Display2.random.nextInt(2) == 0) {
										if (karts[targetIndex].lastAttack == 9) {
											karts[targetIndex].setSequence((byte) 12);
										} else if (karts[targetIndex].lastAttack == 12) {
											karts[targetIndex].setSequence((byte) 13);
										} else {
											byte previous = karts[targetIndex].lastAttack;
											karts[targetIndex].setSequence((byte) 9);
										}

										karts[targetIndex].lastAttack =
												karts[targetIndex].sequenceIndex;
									} else {
										if (karts[targetIndex].lastAttack == 10) {
											karts[targetIndex].setSequence((byte) 11);
										} else {
											karts[targetIndex].setSequence((byte) 10);
										}

										karts[targetIndex].lastAttack =
												karts[targetIndex].sequenceIndex;
									}
								} else if (!karts[targetIndex].attacking) {
									int pick;
									if (karts[targetIndex].lastAttack
											== (pick = 9 + Display2.random.nextInt(3))) {
										if (karts[targetIndex].lastAttack == 9) {
											karts[targetIndex].setSequence((byte) 10);
										} else if (karts[targetIndex].lastAttack == 10) {
											karts[targetIndex].setSequence((byte) 11);
										} else {
											karts[targetIndex].setSequence((byte) 9);
										}
									} else {
										karts[targetIndex].setSequence((byte) pick);
									}

									karts[targetIndex].lastAttack =
											karts[targetIndex].sequenceIndex;
								} else {
									int pick;
									if (karts[targetIndex].lastAttack
											== (pick = 12 + Display2.random.nextInt(3))) {
										if (karts[targetIndex].lastAttack == 12) {
											karts[targetIndex].setSequence((byte) 13);
										} else if (karts[targetIndex].lastAttack == 13) {
											karts[targetIndex].setSequence((byte) 14);
										} else {
											karts[targetIndex].setSequence((byte) 12);
										}
									} else {
										karts[targetIndex].setSequence((byte) pick);
									}

									karts[targetIndex].lastAttack =
											karts[targetIndex].sequenceIndex;
								}

								phase = 2;
							}
						} else {
							phase = 0;
						}
					}
					break;
				case 2:
					if (karts[targetIndex].distance < 9.0F
							&& karts[targetIndex].isInHitRange() && GameScreen2.playerHealth > 0) {
						BotController self = this;
						if (player.sequenceIndex == 4 && self.engaged && targetIndex != -1
								&& self.karts[targetIndex].sequenceIndex != 3
								&& self.karts[targetIndex].distance < 8.0F
								&& self.karts[targetIndex].frame
										> self.karts[targetIndex].sequences[self.karts[targetIndex].sequenceIndex][2]
								&& GameScreen2.playerHealth > 0) {
							float facing;
							if ((facing = self.player.matrix[2] * self.karts[targetIndex].matrix[2]
									+ self.player.matrix[6] * self.karts[targetIndex].matrix[6]
									+ self.player.matrix[10] * self.karts[targetIndex].matrix[10])
									< -0.96F) {
								self.karts[targetIndex].setSequence((byte) 3);
								self.engaged = false;
								ActorController.sparklePending = true;
								self.player.setSequence((byte) 12);
							} else {
								self.player.setSequence((byte) 2);
								self.player.effectActive = true;
							}
						}

						if (player.sequenceIndex != 2 && player.sequenceIndex != 4 && player.sequenceIndex != 12) {
							player.setSequence((byte) 2);
							if (karts[targetIndex].mirrored) {
								GameScreen2.playerHealth -= 4;
							} else {
								GameScreen2.playerHealth -= 3;
							}

							if (GameState.ui.vibrationState == 1) {
								MainMIDlet.vibrationOn = true;
								MainMIDlet.vibrate();
							}

							int nearby = 0;

							for (int other = 0; other < count; ++other) {
								if (other != targetIndex && karts[other].distance < 6.0F) {
									++nearby;
								}
							}

							if (nearby == 0) {
								player.subState = 1;
							}

							player.effectActive = true;
							player.struck = true;
							Fighter.retarget = true;
							++hitCount;
							if (karts[targetIndex].mirrored) {
								player.matrix[2] = karts[targetIndex].matrix[2];
								player.matrix[10] = karts[targetIndex].matrix[10];
								player.matrix[0] = karts[targetIndex].matrix[10];
								player.matrix[8] = -karts[targetIndex].matrix[2];
							} else {
								player.matrix[2] = -karts[targetIndex].matrix[2];
								player.matrix[10] = -karts[targetIndex].matrix[10];
								player.matrix[0] = -karts[targetIndex].matrix[10];
								player.matrix[8] = karts[targetIndex].matrix[2];
							}
						}
						break;
					}

					if (karts[targetIndex].sequenceIndex == 0) {
						idleTimer += GameState.frameDelta;
						if (idleTimer > 200) {
							engaged = false;
							idleTimer = 0;
							phase = 0;
							Fighter.retarget = true;
						}
					} else if (karts[targetIndex].distance <= 9.0F
							&& (karts[targetIndex].sequenceIndex != 0 || karts[targetIndex].sequenceIndex == 2)
							&& karts[targetIndex].sequenceIndex != 4
							&& karts[targetIndex].sequenceIndex != 9
							&& karts[targetIndex].sequenceIndex != 10
							&& karts[targetIndex].sequenceIndex != 11
							&& karts[targetIndex].sequenceIndex != 12
							&& karts[targetIndex].sequenceIndex != 13
							&& karts[targetIndex].sequenceIndex != 14
							&& karts[targetIndex].sequenceIndex != 3
							&& karts[targetIndex].sequenceIndex != 8
							&& karts[targetIndex].sequenceIndex != 7) {
						karts[targetIndex].setSequence((byte) 0);
					}
					break;
				case 3:
					if (karts[targetIndex].sequenceIndex == 0) {
						phase = 1;
					}
			}

			if (player.attackLocked && karts[targetIndex].sequenceIndex != 0 && player.sequenceIndex == 11) {
				karts[targetIndex].setSequence((byte) 0);
			}
		}

		this.tryAttack();
	}

	private void tryAttack() {
		if (targetIndex != -1 && karts[targetIndex].playerFacing > 0.8F
				&& karts[targetIndex].sequenceIndex != 4 && karts[targetIndex].sequenceIndex != 5
				&& karts[targetIndex].sequenceIndex != 6 && karts[targetIndex].sequenceIndex != 7
				&& karts[targetIndex].sequenceIndex != 8 && player.isInHitRange()
				&& karts[targetIndex].health > 0) {
			karts[targetIndex].setSequence((byte) 4);
			if (player.attackLocked) {
				if (karts[targetIndex].mirrored && GameScreen2.power == 59) {
					karts[targetIndex].health -= 50;
				} else if (GameScreen2.power == 59) {
					karts[targetIndex].health -= 120;
					karts[targetIndex].animating = true;
					karts[targetIndex].damage = 12;
				} else {
					player.attackLocked = false;
					if (karts[targetIndex].mirrored) {
						karts[targetIndex].health -= 5;
					}
				}

				karts[targetIndex].hit = true;
				if (GameScreen2.power == 59) {
					GameScreen2.power -= 50;
				}
			} else {
				if (karts[targetIndex].mirrored) {
					karts[targetIndex].health -= 5;
				} else if (karts[targetIndex].attacking) {
					karts[targetIndex].health -= 10;
					++karts[targetIndex].damage;
				} else {
					karts[targetIndex].health -= 20;
					karts[targetIndex].damage += 2;
				}

				karts[targetIndex].effectActive = true;
				karts[targetIndex].struck = true;
				karts[targetIndex].hit = true;
			}

			karts[targetIndex].hitsTaken += 3;
			if (karts[targetIndex].health <= 0) {
				phase = 0;
				if (!player.attackLocked) {
					karts[targetIndex].setSequence((byte) 7);
				} else if (player.attackLocked) {
					karts[targetIndex].setSequence((byte) 8);
				}

				karts[targetIndex].subState = 2;
				player.targetIndex = targetIndex;
				actionTimer = 0;
				targetIndex = -1;
			} else {
				karts[targetIndex].subState = 10;
			}
		}

	}
}
