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
			if (karts[i].mode == 10) {
				if (karts[i].mirrored) {
					if (!karts[i].airborne && karts[i].travel > 11501 && karts[i].travel < 11850) {
						karts[targetIndex].moveForward2(
								-((float) GameState.frameDelta * 0.006F));
					} else if (karts[i].travel > 11850 && karts[i].health > 0) {
						karts[i].mode = 8;
					}
				} else if (!karts[i].airborne && karts[i].travel > 2170 && karts[i].travel < 2400) {
					karts[targetIndex].moveForward2(
							(float) GameState.frameDelta * 0.006F);
				} else if (karts[i].travel > 2400 && karts[i].health > 0) {
					karts[i].mode = 8;
				}

				this.tryAttack();
				return;
			}

			if (karts[i].mirrored && karts[i].mode == 8) {
				karts[i].distance = 100.0F;
				karts[i].animIndex = 0;
			}

			float heightDiff = karts[i].matrix[7] - player.matrix[7];
			if ((karts[i].distance < 20.0F || !karts[i].dead && heightDiff == 0.0F)
					&& !karts[i].dead) {
				karts[i].target.x = playerMatrix[3];
				karts[i].target.z = playerMatrix[11];
			}

			if (karts[i].dead && karts[i].pathDistance < 0.6F) {
				karts[i].mode = 0;
			}

			if (!karts[i].dead && karts[i].distance < 17.0F && karts[i].distance > 5.0F
					&& heightDiff == 0.0F) {
				canAttack[i] = 1;
			} else {
				canAttack[i] = 0;
			}

			if (actorController.pauseFlag == 0 && karts[i].distance < 10.0F
					&& playerMatrix[7] == karts[i].matrix[7]) {
				if (player.targetIndex != -1) {
					lastTarget = (byte) player.targetIndex;
				}

				if (lastTarget != -1 && karts[lastTarget].mode != 10) {
					actorController.lockedEnemy = lastTarget;
				} else {
					actorController.lockedEnemy = (byte) i;
					lastTarget = -1;
				}
			}

			if (!karts[i].dead && karts[i].distance < 10.0F && karts[i].health > 0
					&& heightDiff == 0.0F) {
				// counts other bots standing in front of this one
				float blockers = 0.0F;

				for (int other = 0; other < count && other != i; ++other) {
					float otherHeight = karts[other].matrix[7] - player.matrix[7];
					Vector3 dir;
					(dir = new Vector3(karts[i].matrix[3] - karts[other].matrix[3],
							karts[i].matrix[7] - karts[other].matrix[7],
							karts[i].matrix[11] - karts[other].matrix[11])).normalize();
					float facing;
					if ((facing = dir.x * karts[i].matrix[2] + dir.y * karts[i].matrix[6]
							+ dir.z * karts[i].matrix[10]) > 0.8F && otherHeight == 0.0F
							&& karts[i].distance > 7.0F) {
						++blockers;
					}
				}

				if (blockers == 0.0F) {
					candidates[actorController.pauseFlag] = karts[i].getState();
					++actorController.pauseFlag;
				}

				searching = false;
			}

			if (karts[i].mode == 0) {
				if (karts[i].animIndex != 1) {
					karts[i].playAnim((byte) 1);
				}
			} else {
				if (karts[i].mode == 1 && heightDiff == 0.0F) {
					if (i != targetIndex) {
						if (karts[i].distance > 9.0F) {
							if (karts[i].animIndex != 2) {
								karts[i].playAnim((byte) 2);
							}
						} else if (karts[i].animIndex != 0) {
							karts[i].playAnim((byte) 0);
						}
					} else if (i == targetIndex) {
						if (karts[i].distance > 9.0F && karts[i].animIndex != 2
								&& karts[i].animIndex != 9 && karts[i].animIndex != 10
								&& karts[i].animIndex != 11
								&& karts[i].animIndex != 12
								&& karts[i].animIndex != 13
								&& karts[i].animIndex != 14) {
							karts[i].playAnim((byte) 2);
						}

						if (karts[i].distance < 9.0F && karts[i].animIndex == 2) {
							karts[i].playAnim((byte) 0);
						}
					}
				}

				if (karts[i].mode == 1 && heightDiff != 0.0F && i == targetIndex) {
					karts[i].mode = 0;
					targetIndex = -1;
				} else {
					if (karts[i].mode == 2) {
						if (!player.attackLocked && karts[i].mode == 2) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= karts[i].frameRanges[karts[i].animIndex][1]
									- karts[i].frameRanges[karts[i].animIndex][0]) {
								karts[i].mode = 4;
								karts[i].playAnim((byte) 16);
								actionTimer = 0;
								karts[i].visible = true;
								karts[i].active = true;
							}
						} else if (player.attackLocked && karts[i].mode != 3) {
							actionTimer += GameState.frameDelta;
							if (actionTimer >= karts[i].frameRanges[karts[i].animIndex][1]
									- karts[i].frameRanges[karts[i].animIndex][0]) {
								karts[i].mode = 3;
								karts[i].playAnim((byte) 17);
								actionTimer = 0;
								karts[i].visible = true;
								karts[i].active = true;
							}
						}
					}

					if (karts[i].mode == 3) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							karts[i].playAnim((byte) 15);
							karts[i].mode = 10;
							karts[i].animating = false;
							karts[i].visible = false;
							karts[i].active = false;
							player.attackLocked = false;
						} else {
							karts[i].playAnim((byte) 17);
						}
					}

					if (karts[i].mode == 4) {
						actionTimer += GameState.frameDelta;
						if (actionTimer > 2000) {
							karts[i].playAnim((byte) 16);
							karts[i].mode = 10;
							karts[i].visible = false;
							karts[i].active = false;
						} else {
							karts[i].playAnim((byte) 19);
						}
					}
				}
			}
		}

		if (actorController.pauseFlag > 0 && Fighter.paused) {
			Fighter.paused = false;
			if (actorController.pauseFlag == 1) {
				targetIndex = (byte) (candidates[actorController.pauseFlag - 1] - 1);
			} else if (actorController.pauseFlag != 0 && !player.attackLocked) {
				int pick = display2.random.nextInt(actorController.pauseFlag);
				targetIndex = (byte) (candidates[pick] - 1);
			}

			searching = false;
			player.targetIndex = targetIndex;
		} else if (actorController.pauseFlag == 0 && !searching) {
			searching = true;
			Fighter.paused = true;
			targetIndex = -1;
			player.targetIndex = targetIndex;
		}

		if (targetIndex != -1) {
			switch (phase) {
				case 0:
					if (karts[targetIndex].distance > 8.0F) {
						if (karts[targetIndex].animIndex != 1) {
							karts[targetIndex].playAnim((byte) 1);
						}
						break;
					}

					if (!karts[targetIndex].dead) {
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

					if (karts[targetIndex].animIndex == 0) {
						if (karts[targetIndex].distance < 9.0F && !karts[targetIndex].dead) {
							engaged = true;
							if (karts[targetIndex].state > 3 && player.pose == 6
									|| player.pose == 10) {
								karts[targetIndex].playAnim((byte) 5);
								karts[targetIndex].state = 0;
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
									if (display2.random.nextInt(2) == 0) {
										if (karts[targetIndex].lastState == 9) {
											karts[targetIndex].playAnim((byte) 12);
										} else if (karts[targetIndex].lastState == 12) {
											karts[targetIndex].playAnim((byte) 13);
										} else {
											byte previous = karts[targetIndex].lastState;
											karts[targetIndex].playAnim((byte) 9);
										}

										karts[targetIndex].lastState =
												karts[targetIndex].animIndex;
									} else {
										if (karts[targetIndex].lastState == 10) {
											karts[targetIndex].playAnim((byte) 11);
										} else {
											karts[targetIndex].playAnim((byte) 10);
										}

										karts[targetIndex].lastState =
												karts[targetIndex].animIndex;
									}
								} else if (!karts[targetIndex].attacking) {
									int pick;
									if (karts[targetIndex].lastState
											== (pick = 9 + display2.random.nextInt(3))) {
										if (karts[targetIndex].lastState == 9) {
											karts[targetIndex].playAnim((byte) 10);
										} else if (karts[targetIndex].lastState == 10) {
											karts[targetIndex].playAnim((byte) 11);
										} else {
											karts[targetIndex].playAnim((byte) 9);
										}
									} else {
										karts[targetIndex].playAnim((byte) pick);
									}

									karts[targetIndex].lastState =
											karts[targetIndex].animIndex;
								} else {
									int pick;
									if (karts[targetIndex].lastState
											== (pick = 12 + display2.random.nextInt(3))) {
										if (karts[targetIndex].lastState == 12) {
											karts[targetIndex].playAnim((byte) 13);
										} else if (karts[targetIndex].lastState == 13) {
											karts[targetIndex].playAnim((byte) 14);
										} else {
											karts[targetIndex].playAnim((byte) 12);
										}
									} else {
										karts[targetIndex].playAnim((byte) pick);
									}

									karts[targetIndex].lastState =
											karts[targetIndex].animIndex;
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
							&& karts[targetIndex].canStrike() && gameScreen2.playerHealth > 0) {
						BotController self = this;
						if (player.pose == 4 && self.engaged && targetIndex != -1
								&& self.karts[targetIndex].animIndex != 3
								&& self.karts[targetIndex].distance < 8.0F
								&& self.karts[targetIndex].travel
										> self.karts[targetIndex].frameRanges[self.karts[targetIndex].animIndex][2]
								&& gameScreen2.playerHealth > 0) {
							float facing;
							if ((facing = self.player.matrix[2] * self.karts[targetIndex].matrix[2]
									+ self.player.matrix[6] * self.karts[targetIndex].matrix[6]
									+ self.player.matrix[10] * self.karts[targetIndex].matrix[10])
									< -0.96F) {
								self.karts[targetIndex].playAnim((byte) 3);
								self.engaged = false;
								actorController.hiddenFlag = true;
								self.player.setPose((byte) 12);
							} else {
								self.player.setPose((byte) 2);
								self.player.flagK = true;
							}
						}

						if (player.pose != 2 && player.pose != 4 && player.pose != 12) {
							player.setPose((byte) 2);
							if (karts[targetIndex].mirrored) {
								gameScreen2.playerHealth -= 4;
							} else {
								gameScreen2.playerHealth -= 3;
							}

							if (GameState.settings.musicState == 1) {
								MainMIDlet.feedbackPending = true;
								MainMIDlet.playFeedback();
							}

							int nearby = 0;

							for (int other = 0; other < count; ++other) {
								if (other != targetIndex && karts[other].distance < 6.0F) {
									++nearby;
								}
							}

							if (nearby == 0) {
								player.mode = 1;
							}

							player.flagK = true;
							player.flagL = true;
							Fighter.paused = true;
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

					if (karts[targetIndex].animIndex == 0) {
						idleTimer += GameState.frameDelta;
						if (idleTimer > 200) {
							engaged = false;
							idleTimer = 0;
							phase = 0;
							Fighter.paused = true;
						}
					} else if (karts[targetIndex].distance <= 9.0F
							&& (karts[targetIndex].animIndex != 0 || karts[targetIndex].animIndex == 2)
							&& karts[targetIndex].animIndex != 4
							&& karts[targetIndex].animIndex != 9
							&& karts[targetIndex].animIndex != 10
							&& karts[targetIndex].animIndex != 11
							&& karts[targetIndex].animIndex != 12
							&& karts[targetIndex].animIndex != 13
							&& karts[targetIndex].animIndex != 14
							&& karts[targetIndex].animIndex != 3
							&& karts[targetIndex].animIndex != 8
							&& karts[targetIndex].animIndex != 7) {
						karts[targetIndex].playAnim((byte) 0);
					}
					break;
				case 3:
					if (karts[targetIndex].animIndex == 0) {
						phase = 1;
					}
			}

			if (player.attackLocked && karts[targetIndex].animIndex != 0 && player.pose == 11) {
				karts[targetIndex].playAnim((byte) 0);
			}
		}

		this.tryAttack();
	}

	private void tryAttack() {
		if (targetIndex != -1 && karts[targetIndex].turnSpeed > 0.8F
				&& karts[targetIndex].animIndex != 4 && karts[targetIndex].animIndex != 5
				&& karts[targetIndex].animIndex != 6 && karts[targetIndex].animIndex != 7
				&& karts[targetIndex].animIndex != 8 && player.canAct()
				&& karts[targetIndex].health > 0) {
			karts[targetIndex].playAnim((byte) 4);
			if (player.attackLocked) {
				if (karts[targetIndex].mirrored && gameScreen2.enemyHealth == 59) {
					karts[targetIndex].health -= 50;
				} else if (gameScreen2.enemyHealth == 59) {
					karts[targetIndex].health -= 120;
					karts[targetIndex].animating = true;
					karts[targetIndex].phase = 12;
				} else {
					player.attackLocked = false;
					if (karts[targetIndex].mirrored) {
						karts[targetIndex].health -= 5;
					}
				}

				karts[targetIndex].wasHit = true;
				if (gameScreen2.enemyHealth == 59) {
					gameScreen2.enemyHealth -= 50;
				}
			} else {
				if (karts[targetIndex].mirrored) {
					karts[targetIndex].health -= 5;
				} else if (karts[targetIndex].attacking) {
					karts[targetIndex].health -= 10;
					++karts[targetIndex].phase;
				} else {
					karts[targetIndex].health -= 20;
					karts[targetIndex].phase += 2;
				}

				karts[targetIndex].flagK = true;
				karts[targetIndex].flagL = true;
				karts[targetIndex].wasHit = true;
			}

			karts[targetIndex].state += 3;
			if (karts[targetIndex].health <= 0) {
				phase = 0;
				if (!player.attackLocked) {
					karts[targetIndex].playAnim((byte) 7);
				} else if (player.attackLocked) {
					karts[targetIndex].playAnim((byte) 8);
				}

				karts[targetIndex].mode = 2;
				player.targetIndex = targetIndex;
				actionTimer = 0;
				targetIndex = -1;
			} else {
				karts[targetIndex].mode = 10;
			}
		}

	}
}
