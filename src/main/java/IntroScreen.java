import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IntroScreen extends GameState {
	// Animation sequence: 0=SelectTheme, 1=Mobi3D_Logo, 2=7s_Dev_Logo, 4=Cutscene, 5=StoryText
	public static int state = 0;
	private int timer = 0;
	// Sprites for intro sequence
	private Image logoImage = null, devLogoImage = null;
	// Story text illustrations
	private Image storyImage1 = null, storyImage2 = null, storyImage3 = null;
	// Lightning tracking arrays for procedural storm effect
	private int[] boltCenterX, boltLeftX, boltRightX;
	private int rainReach;
	// Rain particle system - position, speed and colour per drop
	private int[] dropX, dropY, dropSpeed, dropColor;
	private boolean[] dropLanded;
	// Fade overlay colours (16 alpha levels: transparent -> opaque black)
	private int[] fadeColors = { 0, 285212672, 570425344, 855638016, 1140850688,
		1426063360, 1711276032, 1996488704, -2013265920, -1728053248,
		-1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216 };
	private int[] pixelBuffer;
	private int fadeStep;
	private boolean fading;
	private int storyIndex;
	private boolean exitRequested;

	// This is the constructor for the intro screen.
	public IntroScreen()
	{
		// Fade state and the fade pixel buffer.
		fadeStep = 15;
		fading = false;
		storyIndex = 0;
		pixelBuffer = new int[MainCanvas.width * MainCanvas.height];
		MainCanvas.music = new MusicPlayer();

		try
		{
			logoImage = Image.createImage("/7s_Mobi3D.png");
			devLogoImage = NodeCache.resampleImage(Image.createImage("/7s_dev_Logo.png"), MainCanvas.width, MainCanvas.height);
			// Taller screens get the full-size story images. Others scale them to 100x40.
			if (MainCanvas.height > 250)
			{
				storyImage1 = Image.createImage("/7s_stroyImage1.png");
				storyImage2 = Image.createImage("/7s_stroyImage2.png");
				storyImage3 = Image.createImage("/7s_stroyImage3.png");
			}
			else
			{
				storyImage1 = NodeCache.resampleImage(Image.createImage("/7s_stroyImage1.png"), 100, 40);
				storyImage2 = NodeCache.resampleImage(Image.createImage("/7s_stroyImage2.png"), 100, 40);
				storyImage3 = NodeCache.resampleImage(Image.createImage("/7s_stroyImage3.png"), 100, 40);
			}
		}
		catch (Exception ex)
		{
			// A failure here leaves this image and the ones after it null.
			System.out.println("Error: " + ex);
		}

		// Set camera FOV and clipping planes.
		camera.setPerspective(61.928f, 0.1f, 2000.0f);

		// Create the cutscene director if it does not exist yet.
		if (director == null)
		{
			director = new CutsceneDirector();
		}
		// The director is reused when it already exists, and is reset to scene 0 either way.
		director.setUpScene(0);
		// Set the 3D background clear colour.
		background.setColor(3540229);
		background.setColorClearEnable(true);
		currentTime = System.currentTimeMillis();
	}

	// Soft key: skip to end of cutscene.
	public final void onKey(int keyCode)
	{
		switch (keyCode)
		{
		case -7:
		case -22:
			// Only during the cutscene, and only before time 19800. The clock jumps to 21700, the
			// same time stage 3 holds the camera at.
			if (state == 4 && CutsceneDirector.globalTime < 19800)
			{
				CutsceneDirector.globalTime = 21700;
			}
			break;
		}
	}

	// Empty init callback.
	public final void init()
	{}

	// Per-frame input and state update for the intro screen.
	public final void update()
	{
		timer += frameDelta;

		// Advance the cutscene 3D models.
		if (state == 4)
		{
			director.updateCutscene(0);
		}

		switch (MainCanvas.pressedKeys)
		{
		case 64:
			if (state == 0 && !fading)
			{
				// Only this key and the right touch key turn sound on and load music. Key 32 and
				// the left touch key start the fade silently.
				if (!MainCanvas.soundOn)
				{
					MainCanvas.soundOn = true;
					MainCanvas.music.load();
				}

				// Fade to Mobi3D logo.
				fading = true;
				fadeStep = 0;
				timer = 0;
			}
			else if (state == 5)
			{
				// Exit story text.
				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}

				exitRequested = true;
			}
			else
			{
				// Skip to end of cutscene.
				if (state == 4 && CutsceneDirector.globalTime < 19800)
				{
					if (MainCanvas.hoverTarget > 0)
					{
						MainCanvas.hoverTarget = 0;
					}

					CutsceneDirector.globalTime = 21700;
				}
			}
			break;

		case 16:
			// Advance the cutscene towards the story text.
			if (state == 4)
			{
				// The stage 3 test comes before the stage 2 test on purpose. One press that moves
				// stage 2 to 3 will not also switch to state 5 in the same frame.
				if (director.stage == 3)
				{
					fading = false;
					timer = 0;
					ui.barHeight = 80;
					state = 5;
					if (MainCanvas.hoverTarget > 0)
					{
						MainCanvas.hoverTarget = 0;
					}
				}

				if (director.stage == 2 && director.skyModel.counter > 1000)
				{
					CutsceneDirector.globalTime = 21700;
					director.skyModel.node.animate(6400);
					director.stage = 3;
				}
			}
			break;

		case 32:
			// Start the fade from the theme screen without starting music.
			if (state == 0 && !fading)
			{
				fading = true;
				fadeStep = 0;
				timer = 0;
			}
			break;
		}

		// Cleared every frame, so each key press is handled only once.
		MainCanvas.pressedKeys = 0;

		// Left soft key touch zone.
		if (MainCanvas.dragX > 0 && MainCanvas.dragX < 50 && MainCanvas.dragY > MainCanvas.height - 60 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0)
		{
			// Hover is only set when none is active, so the first zone matched keeps the
			// highlight.
			MainCanvas.hoverTarget = 1;
		}

		// Right soft key touch zone.
		if (MainCanvas.dragX > MainCanvas.width - 50 && MainCanvas.dragX < MainCanvas.width && MainCanvas.dragY > MainCanvas.height - 60 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0)
		{
			MainCanvas.hoverTarget = 2;
		}

		// Centre touch zone for the current state.
		switch (state)
		{

		case 0: // Select Theme panel
			if (MainCanvas.dragX > (MainCanvas.width >> 1) - (font.measureColorLine(15) >> 1) && MainCanvas.dragX < (MainCanvas.width >> 1) + (font.measureColorLine(15) >> 1) && MainCanvas.dragY > (MainCanvas.height >> 1) - 40 && MainCanvas.dragY < (MainCanvas.height >> 1) + 40 && MainCanvas.hoverTarget == 0)
			{
				MainCanvas.hoverTarget = 3;
			}
			break;

		case 4: // Cutscene - centre button
			if (director.stage == 3 && MainCanvas.dragX > (MainCanvas.width >> 1) - (font.measureColorLine(9) >> 1) && MainCanvas.dragX < (MainCanvas.width >> 1) + (font.measureColorLine(9) >> 1) && MainCanvas.dragY > MainCanvas.height - 60 && MainCanvas.dragY < MainCanvas.height && MainCanvas.hoverTarget == 0)
			{
				MainCanvas.hoverTarget = 3;
			}
			break;

		case 5: // Story text - page heading
			if (MainCanvas.dragX > (MainCanvas.width >> 1) - (font.measureColorLine(56 + storyIndex) >> 1) && MainCanvas.dragX < (MainCanvas.width >> 1) + (font.measureColorLine(56 + storyIndex) >> 1) && MainCanvas.dragY > 2 && MainCanvas.dragY < 60 && MainCanvas.hoverTarget == 0)
			{
				MainCanvas.hoverTarget = 3;
			}
			break;
		}

		// Touch pointer: right soft key area.
		if (MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height)
		{
			if (state == 0 && !fading && MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.rightReleased)
			{
				if (!MainCanvas.soundOn)
				{
					MainCanvas.soundOn = true;
					MainCanvas.music.load();
				}

				// Fade to Mobi3D logo.
				fading = true;
				fadeStep = 0;
				timer = 0;
				// Moving the pointer off-screen stops the same tap from also matching the right
				// soft key or centre button checks further down in this frame.
				MainCanvas.pointerX = -1;
				MainCanvas.pointerY = -1;
				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}

				MainCanvas.rightReleased = false;
			}

			// Right soft key button.
			if (MainCanvas.pointerX >= MainCanvas.width - (font.measureColorLine(14) + 5) && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 80 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.rightReleased)
			{
				if (state == 5)
				{
					director.skipTransition = true;
					exitRequested = true;
					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}
				else if (state == 4 && CutsceneDirector.globalTime < 19800)
				{
					CutsceneDirector.globalTime = 21700;
					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}
				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}

				MainCanvas.rightReleased = false;
			}
		}

		// Touch pointer: left soft key area.
		if (MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 52 && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.leftReleased)
		{
			if (state == 0 && !fading)
			{
				fading = true;
				fadeStep = 0;
				timer = 0;
				MainCanvas.pointerX = -1;
				MainCanvas.pointerY = -1;
			}
			if (MainCanvas.hoverTarget > 0)
			{
				MainCanvas.hoverTarget = 0;
			}

			MainCanvas.leftReleased = false;
		}

		// Touch pointer: centre button during the cutscene.
		if (MainCanvas.pointerX >= (MainCanvas.width >> 1) - (font.measureColorLine(9) >> 1) && MainCanvas.pointerX <= (MainCanvas.width >> 1) + (font.measureColorLine(9) >> 1) && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height && MainCanvas.centerReleased)
		{
			if (state == 4)
			{
				// Same order as the key path: stage 3 is checked before stage 2 can be set to 3,
				// so one tap advances only one step.
				if (director.stage == 3)
				{
					fading = false;
					timer = 0;
					ui.barHeight = 80;
					state = 5;
					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}

				if (director.stage == 2 && director.skyModel.counter > 1000)
				{
					CutsceneDirector.globalTime = 21700;
					director.skyModel.node.animate(6400);
					director.stage = 3;
					MainCanvas.pointerX = -1;
					MainCanvas.pointerY = -1;
				}
			}

			if (MainCanvas.hoverTarget > 0)
			{
				MainCanvas.hoverTarget = 0;
			}

			MainCanvas.centerReleased = false;
		}
	}

	// Renders the 3D scene.
	public final void render3D()
	{
		try
		{
			graphics3D.bindTarget(screenGraphics);
			graphics3D.clear(background);

			if (state == 4)
			{
				director.renderModels();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			// Runs even after the catch's return, so the 3D target is always released.
			graphics3D.releaseTarget();
		}
	}

	// Draws the 2D layer of the current intro state.
	public final void onPaint()
	{
		int i;
		int row;
		switch (state)
		{
		case 0: // Select Theme screen
			// Draw panel background and icons.
			GameScreen.drawPanel(ui.panelTile, ui.panelLeft, ui.panelRight, (MainCanvas.height >> 1) - 17, 1);
			font.drawColorBlock(15, (MainCanvas.width >> 1) - (font.measureColorLine(15) >> 1), (MainCanvas.height >> 1) - 7);
			// Right soft key icon
			screenGraphics.drawRegion(ui.selectIcons, 18, 0, 18, 18, Sprite.TRANS_NONE, MainCanvas.width - 25, MainCanvas.height - 25, 0);
			// Left soft key icon
			screenGraphics.drawRegion(ui.selectIcons, 0, 0, 18, 18, Sprite.TRANS_NONE, 5, MainCanvas.height - 25, 0);

			if (fading && fadeStep < 15)
			{
				fadeIn();
			}

			if (fading && fadeStep == 14)
			{
				state = 1;
				timer = 0;
				fading = false;

				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}
			}
			break;

		case 1: // Mobi3D logo splash screen.
			screenGraphics.drawImage(logoImage, (MainCanvas.width >> 1) - (logoImage.getWidth() >> 1), (MainCanvas.height >> 1) - (logoImage.getHeight() >> 1), 0);

			if (!fading && fadeStep > 0)
			{
				fadeOut();
			}
			else if (fading && fadeStep < 15)
			{
				fadeIn();
			}

			// Checked after the fade calls, so the fade-in starts on the next frame. Timer counts
			// frameDelta from update.
			if (timer > 2000)
			{
				fading = true;
			}

			if (fading && fadeStep == 14)
			{
				state = 2;
				timer = 0;
				fading = false;

				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}
			}
			break;

		case 2: // 7s_Dev_Logo splash screen.
			screenGraphics.drawImage(devLogoImage, (MainCanvas.width >> 1) - (devLogoImage.getWidth() >> 1), (MainCanvas.height >> 1) - (devLogoImage.getHeight() >> 1), 0);

			if (!fading && fadeStep > 0)
			{
				fadeOut();
			}
			else if (fading && fadeStep < 15)
			{
				fadeIn();
			}

			if (timer > 2000)
			{
				fading = true;
			}

			// The storm arrays are created here, before state 4 starts, because stage 3 drawing
			// uses them without checking.
			if (fading && fadeStep == 14)
			{
				// Initialize the procedural storm effect arrays.
				boltCenterX = new int[MainCanvas.height];
				boltLeftX = new int[MainCanvas.height];
				boltRightX = new int[MainCanvas.height];
				rainReach = 0;

				// Initialize rain drop arrays (twice the screen width).
				dropX = new int[MainCanvas.width << 1];
				dropSpeed = new int[MainCanvas.width << 1];
				dropY = new int[MainCanvas.width << 1];
				dropColor = new int[MainCanvas.width << 1];
				dropLanded = new boolean[MainCanvas.width << 1];

				// Randomize each drop's start position, speed, and colour.
				for (i = 0; i < MainCanvas.width << 1; ++i)
				{
					// The remainder is in -7..7, so the speed ranges from 2 to 9 pixels per frame.
					dropSpeed[i] = 2 + Math.abs(MainCanvas.random.nextInt() % 8);
					dropX[i] = Math.abs(MainCanvas.random.nextInt() % MainCanvas.width);
					dropY[i] = Math.abs(MainCanvas.random.nextInt() % MainCanvas.height);
					// The negated value is -64..-127, so every byte but the lowest is 0xFF. For
					// example, r=0 gives 0xFFFFFFC0 | 0x11 = 0xFFFFFFD1.
					dropColor[i] = 0x11 | -(64 + Math.abs(MainCanvas.random.nextInt() % 64));
					dropLanded[i] = false;
				}

				// Next: transition to cutscene state.
				state = 4;
				timer = 0;
				fading = false;

				if (MainCanvas.hoverTarget > 0)
				{
					MainCanvas.hoverTarget = 0;
				}
			}
			break;

		case 4: // Cutscene with storm effect.
			// Draw "Next" button (right soft key during cutscene).
			if (CutsceneDirector.globalTime < 19800)
			{
				screenGraphics.setColor(16771656);
				screenGraphics.drawRoundRect(MainCanvas.width - font.measureColorLine(14) - 8 - 4, MainCanvas.height - 22 - 2, font.measureColorLine(14) + 6, 20, 20, 20);
				screenGraphics.setColor(12585992);
				screenGraphics.fillRoundRect(MainCanvas.width - font.measureColorLine(14) - 8 - 3 + 1, MainCanvas.height - 22 - 2 + 1, font.measureColorLine(14) + 4, 19, 20, 20);
				font.drawColorLine(14, MainCanvas.width - font.measureColorLine(14) - 8, MainCanvas.height - 22);
			}

			// Once the cutscene has finished, hold the camera and draw the storm.
			if (director.stage == 3)
			{
				// Hold the camera at the end of its animation.
				CutsceneDirector.globalTime = 21700;
				director.camera.animate(CutsceneDirector.globalTime);
				director.camera.getCompositeTransform(director.cameraTransform);
				director.camera.setPerspective(60.0F, (float) MainCanvas.width / (float) MainCanvas.height, 0.1F, 20000.0F);
				graphics3D.setCamera(director.camera, director.cameraTransform);
				director.skyModel.node.animate(6399);
				// Procedural lightning bolt generation for storm effect.
				if (Math.abs(MainCanvas.random.nextInt() % 100) < 12)
				{
					// Draw a new lightning bolt.
					boltCenterX[0] = Math.abs(MainCanvas.random.nextInt() % MainCanvas.width);
					// This block runs on about 12 of every 100 stage-3 frames. The bolt is not
					// redrawn on other frames, so each one shows for a single frame.
					boltLeftX[0] = boltCenterX[0];
					boltRightX[0] = boltCenterX[0];
					// The branch row is in 2..height-1. Starting at 2 keeps row-2 in range in the
					// branch loops. This needs height > 2.
					i = Math.abs(MainCanvas.random.nextInt() % (MainCanvas.height - 2)) + 2;
					// Can be at height or beyond, in which case the erase loop below does nothing.
					int branchEnd = i + (Math.abs(MainCanvas.random.nextInt() % MainCanvas.height) >> 1) + 1;

					// Generate centre line with random zigzag.
					for (row = 1; row < MainCanvas.height; ++row)
					{
						// A remainder of 6..9 (4 of 10 values) steps right, and 0..5 steps left,
						// so the centre line tends to drift left.
						boltCenterX[row] = boltCenterX[row - 1] + (Math.abs(MainCanvas.random.nextInt() % 10) > 5 ? 1 : -1);
						boltLeftX[row] = -1;
						boltRightX[row] = -1;
					}

					// Left branch diverges from centre at row i.
					boltLeftX[i] = boltCenterX[i];

					// Row i-1 was set to -1 above. That places it below row i, so the first branch
					// step takes the else path.
					for (row = i + 1; row < MainCanvas.height; ++row)
					{
						if (boltLeftX[row - 2] > boltLeftX[row - 1])
						{
							boltLeftX[row] = boltLeftX[row - 1] + (Math.abs(MainCanvas.random.nextInt() % 10) > 5 ? -1 : 0);
						}
						else
						{
							boltLeftX[row] = boltLeftX[row - 1] + (Math.abs(MainCanvas.random.nextInt() % 10) > 5 ? 0 : 1);
						}
					}

					// Right branch diverges from centre at row i.
					boltRightX[i] = boltCenterX[i];

					for (row = i + 1; row < MainCanvas.height; ++row)
					{
						if (boltRightX[row - 2] > boltRightX[row - 1])
						{
							boltRightX[row] = boltRightX[row - 1] + (Math.abs(MainCanvas.random.nextInt() % 10) > 5 ? -1 : 0);
						}
						else
						{
							boltRightX[row] = boltRightX[row - 1] + (Math.abs(MainCanvas.random.nextInt() % 10) > 5 ? 0 : 1);
						}
					}

					// Erase the branches below their end row.
					for (row = branchEnd; row < MainCanvas.height; ++row)
					{
						boltLeftX[row] = -1;
						boltRightX[row] = -1;
					}

					// Draw the lightning bolt with white lines.
					for (row = 1; row < MainCanvas.height; ++row)
					{
						// Skips points within 2 pixels of either edge. It draws single pixels at
						// x-1 and x+1, leaving x itself unlit.
						if (boltCenterX[row] >= 2 && boltCenterX[row] < MainCanvas.width - 2)
						{
							screenGraphics.setColor(-1);
							screenGraphics.drawLine(boltCenterX[row] - 1, row, boltCenterX[row] - 1, row);
							screenGraphics.drawLine(boltCenterX[row] + 1, row, boltCenterX[row] + 1, row);
						}

						if (boltLeftX[row] >= 2 && boltLeftX[row] < MainCanvas.width - 2)
						{
							screenGraphics.setColor(-1);
							screenGraphics.drawLine(boltLeftX[row] - 1, row, boltLeftX[row] - 1, row);
							screenGraphics.drawLine(boltLeftX[row] + 1, row, boltLeftX[row] + 1, row);
						}

						if (boltRightX[row] >= 2 && boltRightX[row] < MainCanvas.width - 2)
						{
							screenGraphics.setColor(-1);
							screenGraphics.drawLine(boltRightX[row] - 1, row, boltRightX[row] - 1, row);
							screenGraphics.drawLine(boltRightX[row] + 1, row, boltRightX[row] + 1, row);
						}
					}
				}

				// Rain wave growth animation.
				rainReach += 2;
				// Grows 2 per frame up to half the width. For example, at width 240 it stops at
				// 120.
				rainReach = rainReach > MainCanvas.width >> 1 ? MainCanvas.width >> 1 : rainReach;

				// Animate and draw even-indexed rain drops.
				for (i = 0; i < MainCanvas.width << 1; i += 2)
				{
					dropY[i] += dropSpeed[i];

					if (dropY[i] >= MainCanvas.height)
					{
						// A drop starts showing only after its first wrap, and only if its index
						// is below rainReach. Only indices below width/2 can ever land, and only
						// even ones are drawn. At width 240 that means at most 60 visible drops.
						if (i < rainReach)
						{
							dropLanded[i] = true;
						}

						dropY[i] = 0;
					}

					if (dropLanded[i])
					{
						screenGraphics.setColor(dropColor[i]);
						screenGraphics.fillRect(dropX[i], dropY[i], 1, 3);
					}
				}

				// Animate odd-indexed rain drops (not drawn).
				for (i = 1; i < MainCanvas.width << 1; i += 2)
				{
					dropY[i] += dropSpeed[i];

					if (dropY[i] >= MainCanvas.height)
					{
						if (i < rainReach)
						{
							dropLanded[i] = true;
						}

						dropY[i] = 0;
					}
				}

				// Drawn for the first 2000 ms, hidden until 3000 ms, then the timer restarts. This
				// gives a 3-second blink cycle.
				if (timer < 2000)
				{
					// Draw the blinking centre button.
					screenGraphics.setColor(16771656);
					screenGraphics.drawRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(9) >> 1) - 4, MainCanvas.height - 25 + 2 - 2, font.measureColorLine(9) + 6, 20, 20, 20);
					screenGraphics.setColor(12585992);
					screenGraphics.fillRoundRect((MainCanvas.width >> 1) - (font.measureColorLine(9) >> 1) - 3 + 1, MainCanvas.height - 25 + 2 - 2 + 1, font.measureColorLine(9) + 4, 19, 20, 20);
					font.drawColorLine(9, (MainCanvas.width >> 1) - (font.measureColorLine(9) >> 1) + 2, MainCanvas.height - 25 + 2);
				}
				else if (timer > 3000)
				{
					timer = 0;
				}
			}
			break;

		case 5: // Story text (3 pages)
			if (ui.scrollDone)
			{
				// Three pages, indices 0..2. Panel text is 28+page and the heading is 56+page.
				// Finishing the last page exits.
				if (storyIndex < 2)
				{
					++storyIndex;
					ui.scrollDone = false;
				}
				else
				{
					fading = false;
					timer = 0;
					exitRequested = true;
				}
			}

			// Draw the story text panel for the current page.
			if (MainCanvas.height > 250)
			{
				// Panel y = h/2 + h/8 + h/32 - 18. For example, h=320 gives 160+40+10-18 = 192.
				ui.drawScrollPanel(28 + storyIndex, (MainCanvas.height >> 1) + (MainCanvas.height >> 3) + (MainCanvas.height >> 5) - 18, 98, 2, 1);
			}
			else
			{
				ui.drawScrollPanel(28 + storyIndex, (MainCanvas.height >> 1) + (MainCanvas.height >> 3) + (MainCanvas.height >> 5) - 18, 80, 1, 1);
			}

			// Display story illustration image (different per story page).
			if (storyIndex == 0)
			{
				screenGraphics.drawImage(storyImage1, (MainCanvas.width >> 1) - (storyImage1.getWidth() >> 1), MainCanvas.height >> 2, 0);
			}
			else if (storyIndex == 1)
			{
				screenGraphics.drawImage(storyImage2, (MainCanvas.width >> 1) - (storyImage2.getWidth() >> 1), MainCanvas.height >> 2, 0);
			}
			else if (storyIndex == 2)
			{
				screenGraphics.drawImage(storyImage3, (MainCanvas.width >> 1) - (storyImage3.getWidth() >> 1), MainCanvas.height >> 2, 0);
			}

			// Draw the top bar.
			ui.drawSelectionBar(0);
			// Draw the centred page heading (text 56 + page).
			font.drawColorLine(56 + storyIndex, (MainCanvas.width >> 1) - (font.measureColorLine(56 + storyIndex) >> 1), 12);
			// Draw right soft key button.
			screenGraphics.setColor(16771656);
			screenGraphics.drawRoundRect(MainCanvas.width - font.measureColorLine(14) - 10 - 4, MainCanvas.height - 22 - 2, font.measureColorLine(14) + 6, 20, 20, 20);
			screenGraphics.setColor(12585992);
			screenGraphics.fillRoundRect(MainCanvas.width - font.measureColorLine(14) - 10 - 3 + 1, MainCanvas.height - 22 - 2 + 1, font.measureColorLine(14) + 4, 19, 20, 20);
			font.drawColorLine(14, MainCanvas.width - font.measureColorLine(14) - 10, MainCanvas.height - 22);
			break;
		}

		// Draw touch hint indicators on the 2 soft keys.
		if (ui.touchActive && state == 0)
		{
			if (MainCanvas.pointerX >= MainCanvas.width - 50 && MainCanvas.pointerX <= MainCanvas.width && MainCanvas.pointerY >= MainCanvas.height - 60 && MainCanvas.pointerY <= MainCanvas.height)
			{
				screenGraphics.drawImage(ui.highlightImage, MainCanvas.width - 38, MainCanvas.height - 38, 0);
			}

			if (MainCanvas.pointerX >= 0 && MainCanvas.pointerX <= 50 && MainCanvas.pointerY >= MainCanvas.height - 52 && MainCanvas.pointerY <= MainCanvas.height)
			{
				screenGraphics.drawImage(ui.highlightImage, -5, MainCanvas.height - 38, 0);
			}
		}

		// Process deferred exit.
		if (exitRequested)
		{
			// Handled after all drawing, so this frame's draws still have their images. release()
			// clears them next.
			release();
			MainCanvas.setScreen(1);
		}
	}

	// Progressive fade-out: step colours back towards transparent.
	private void fadeOut()
	{
		// Moves down two levels per call and stops once the step is 2. The lightest overlay drawn
		// is level 2, never fully transparent.
		if (!fading && fadeStep > 2)
		{
			fadeStep -= 2;
			int pixelIndex = 0;

			while (pixelIndex < MainCanvas.width * MainCanvas.height)
			{
				pixelBuffer[pixelIndex++] = fadeColors[fadeStep];
			}

			// Blend the fade overlay over the screen graphics.
			screenGraphics.drawRGB(pixelBuffer, 0, MainCanvas.width, 0, 0, MainCanvas.width, MainCanvas.height, true);
		}
	}

	// Progressive fade-in: step colours forward to full black (fully opaque).
	private void fadeIn()
	{
		// Moves up two levels per call, so a fade started at 0 takes seven frames to reach 14.
		// Level 15 is never used here. The state changes in onPaint test for exactly 14, so the
		// step size and the start value must keep 14 reachable.
		if (fading && fadeStep < 14)
		{
			fadeStep += 2;
			int pixelIndex = 0;

			while (pixelIndex < MainCanvas.width * MainCanvas.height)
			{
				pixelBuffer[pixelIndex++] = fadeColors[fadeStep];
			}

			// Blend the fade overlay over the screen graphics.
			screenGraphics.drawRGB(pixelBuffer, 0, MainCanvas.width, 0, 0, MainCanvas.width, MainCanvas.height, true);
		}
	}

	// Releases the intro screen's resources.
	public final void release()
	{
		logoImage = null;
		devLogoImage = null;
		storyImage1 = null;
		boltCenterX = null;
		boltLeftX = null;
		boltRightX = null;
		dropX = null;
		dropY = null;
		dropSpeed = null;
		dropColor = null;
		dropLanded = null;
		fadeColors = null;
		pixelBuffer = null;
		director.skyModel = null;
		NodeCache.removeNode(5);
		System.gc();
	}

	// Not used.
	public final void buildLevel()
	{}
}
