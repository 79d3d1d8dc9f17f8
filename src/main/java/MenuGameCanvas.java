/**
 * Drives the menus, level-select grid, achievements list, result screen and boot splash on top of
 * GameScreen, and hands play over to a World screen. createMainPanel builds the shared panels and
 * elements once. onItemSelected and onPanelKey then route each input by comparing the chosen
 * Element or key against those fields, and end in setPanel, showLevelGrid or startGame. Progress
 * is kept in static fields (unlockedLevel, levelStars and bestScores). loadState and saveState
 * move it through record slot 0, closeSubScreen updates it when a run ends, and the grid and
 * achievement painters read it. The level tables from readScreenData must be filled before the
 * grid or the continue path runs, and setFlag steps the splash sequence that paintSplash draws.
 */
public final class MenuGameCanvas extends GameScreen {

	private Element startButton;
	private Element playButton;
	private Element achievementsButton;
	private Element highScoreButton;
	private Element optionsButton;
	private Element helpButton;
	private Element aboutButton;
	private Element exitButton;
	private Element exitIcon;
	private Element quitButton;
	private Element backToLevelsButton;
	private Element demoButton;
	private Element linkButton;
	private Element resumeButton;
	private Element restartButton;
	private Element menuButton;
	private Element restartConfirmButton;
	private Element menuConfirmButton;
	private Element exitConfirmButton;
	private Element backCommand;
	private Element altBackCommand;
	private Panel levelPanel;
	private Panel gridPanel;
	private Element gridBackIcon;
	/**
	 * When true, confirming messagePanel's left button also calls Platform.resetState after
	 * opening pendingUrl. showDemoMessage sets it and the portal buttons clear it.
	 */
	private static boolean pendingExit = false;
	private Panel achievementsPanel;
	private Panel optionsPanel;
	private Panel pausePanel;
	private Element optionsBackIcon;
	private Element soundOption;
	private Element languageOption;
	/**
	 * Set when the sound or language option changes, so that leaving the options screen saves
	 * record 0 only if something changed.
	 */
	private boolean optionsChanged;
	private Element portalButton;
	private Element usPortalButton;
	private Panel messagePanel;
	/**
	 * URL that openUrl receives when the left button of messagePanel is confirmed.
	 */
	private String pendingUrl;
	private Element okIcon;
	private Panel helpPanel;
	private Element helpBackCommand;
	private Panel resultPanel;
	private Element continueIcon;
	private Element menuIcon;

	/**
	 * Six string groups read by onMessagesLoaded. Group 0 holds menu and result texts, group 1
	 * holds achievement names at 0-8 with the locked text at name+9 and the unlocked text at
	 * name+18, and group 4 holds help pages.
	 */
	public static String[][] texts;

	/**
	 * Pixels reserved at the bottom of the screen. paintBackground keeps the content frame above
	 * it, and the up arrow is drawn at this distance from the bottom.
	 */
	public static int footerHeight;

	/**
	 * Counts painted panels. Bit 4 of it drives the blinking of the selected entry in paintItem.
	 */
	private static int frameCount;
	/**
	 * Highest level index that may be played. Grid cells whose absolute index is at or below it
	 * are drawn open and can be started.
	 */
	private static int unlockedLevel;
	private int scrollOffset = 0;
	private int selectionStep = 1;
	/**
	 * Summed height of the current panel's items, capped at the panel height. setPanel computes it
	 * and paintBackground uses it to size the shadow frame.
	 */
	private int contentHeight;
	private int textX = 12;
	/**
	 * Time at which the result panel opened. Continue presses that arrive less than 999 ms later
	 * are swallowed.
	 */
	private long lastInputTime;

	/**
	 * One row of 16 numeric fields per particle effect, filled by readScreenData. particleColors
	 * holds the matching colour list for each effect.
	 */
	public static int[][] particleConfigs;
	public static int[][] particleColors;
	/**
	 * Only its length is used here, as the upper limit for unlockedLevel in enterCode.
	 */
	private static byte[] levelCaps;
	/**
	 * Per-level value copied into World.platform when that level starts. The grid also uses it to
	 * pick the difficulty icon.
	 */
	private static byte[] levelPlatforms;
	public static byte[] levelBackgrounds;

	// Level grid layout and cursor
	private int gridX;
	private int gridY;
	private int cellWidth;
	private int cellHeight;
	private int cursorCol;
	private int cursorRow;
	/**
	 * Absolute level index the cursor should land on. showLevelGrid turns it into an index within
	 * the shown difficulty.
	 */
	private int selectedLevel;
	private int columns;
	private int levelCount;
	/**
	 * Absolute level of the grid's first cell, so the level number of a cell is cell + levelBase.
	 */
	private int levelBase;

	/**
	 * When positive, isLoadComplete sets unlockedLevel to one less than this value.
	 */
	private static byte startLevel = -1;
	/**
	 * Toggled by code 19. While set, the select key in the achievements list flips the highlighted
	 * achievement between complete and zero.
	 */
	private static boolean cheatEnabled = false;
	public static final int[] backgroundImages = { 3, 0, 0, 4, 3, 4, 3, 3, 4, 4, 3 };
	/**
	 * Progress per achievement, nine entries. An entry counts as unlocked once it reaches the
	 * matching maxStars value.
	 */
	private static byte[] levelStars = new byte[9];
	/**
	 * Goal per achievement, compared against levelStars. Entry 6 is 127, which only the streak
	 * encoding in tryUnlock produces.
	 */
	private static byte[] maxStars = { 3, 3, 5, 6, 10, 30, 127, 3, 8 };
	/**
	 * Best score per level, indexed by FrameListener.level, with 41 entries.
	 */
	private static int[] bestScores = new int[41];
	public static int[] ballSpeeds;
	private static int[] tableB;
	public static int[] spriteIds = new int[27];
	private static int[] freeSlots = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	private static int[] freeIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	// Help text box
	private static String[] helpLines;
	private static int textScroll;
	/**
	 * Number of wrapped lines drawHelpText draws, computed by prepareHelpText from the box height.
	 */
	private static int visibleLines;
	private static int textLeft;
	private static int textTop;
	private static int textFont;

	/**
	 * A value of -1 means the resource data named no such sprite, and loadSprites then skips
	 * creating it.
	 */
	private static byte ballSpriteId = -1;
	private static byte ballCount = -1;
	private static byte cursorSpriteId = -1;
	private static Sprite[] ballSprites;
	private static Sprite cursorSprite;
	/**
	 * Angle in degrees of the spinning cursor dots. Each painted grid frame adds 12, and it
	 * returns to 0 on reaching 360.
	 */
	private static int spinAngle = 0;
	public static byte loadingSpriteId = -1;
	private static Sprite loadingSprite;

	// Startup / boot screen fields
	private int splashStart;
	/**
	 * Splash step: 0 before the first image loads, 1 while the first image shows, 2 while the
	 * language image and progress gauge show.
	 */
	private int splashState;
	private Glyph splashImage;

	/**
	 * One colour per gauge row, four rows. gaugeBackColors paints the unfilled part of each row.
	 */
	private static final int[] gaugeColors = { 0xBFBBC1, 0xBFBBC1, 0xBFBBC1, 0xBFBBC1 };
	private static final int[] gaugeBackColors = { 0, 0, 0, 0 };
	private static final int[] EMPTY_IDS = new int[0];

	/**
	 * Runs when loading finishes. It applies startLevel, then loads the menu sprites and images
	 * that the menu painters need, and always reports completion.
	 */
	protected final boolean isLoadComplete() {
		if (startLevel > 0) {
			unlockedLevel = startLevel - 1;
		}
		FrameListener.acquireSprites(EMPTY_IDS, true);
		Sprite.flushTiles();
		loadSprites();
		loadMenuImages();
		footerHeight = 18;
		return true;
	}

	/**
	 * Handles entered codes. Only in state 2 with action 2 do they change debug state: the star
	 * cheat, ammo, the score list and unlockedLevel.
	 */
	protected final boolean enterCode(int code, int action) {
		if (super.state == 3) {
			if (GameScreen.subScreen != null) {
			}
		} else if (super.state == 2) {
			if (action == 2) {
				switch (code) {
					case 19:
						cheatEnabled = !cheatEnabled;
						break;
					case 34:
						World.ammo += 100;
						World.maxAmmo += 100;
						break;
					case 85:
						showHighScores();
						break;
					case 119:
						// Decrements but never goes below 1. Example: 2 becomes 1, and 1 becomes
						// 0, which is then clamped back to 1.
						if (--unlockedLevel <= 1) {
							unlockedLevel = 1;
						}
						break;
					case 121:
						unlockedLevel = levelCaps.length;
						break;
					case 153:
						// Increments up to levelCaps.length at most, the same value code 121 sets
						// directly.
						if (++unlockedLevel >= levelCaps.length) {
							unlockedLevel = levelCaps.length;
						}
						break;
					default:
						break;
				}
			}
		}

		return true;
	}

	protected final Panel createMainMenu() {
		Panel menu = super.createMainMenu();
		return menu;
	}

	/**
	 * Routes every selection by identity against the elements built in createMainPanel, checking
	 * the panel style bits first. Exit buttons fall through all the branches to the confirm dialog
	 * at the end.
	 */
	public final void onItemSelected(Element item, Panel panel) {
		if (item == null) {
			return;
		}

		// Panels with style bit 0x800 list languages, and item.align is the chosen language index.
		// Choosing one moves the screen to state 1 and mode 1.
		if ((panel.style & 0x800) != 0) {
			languageIndex = item.align;
			GameScreen.keyCode = 0;
			super.state = 1;
			GameScreen.mode = 1;
			return;
		}

		if (item == demoButton) {
			setPanel(super.createStartPanel());
			return;
		}

		// Panels with style bit 0x1000 choose sound. A positive align turns sound on, restoring
		// savedVolume after clearing configBytes[1] when one exists, or else setting level 1.
		if ((panel.style & 0x1000) != 0) {
			boolean enabled = item.align > 0;
			if (enabled) {
				if (GameScreen.savedVolume > 0) {
					GameScreen.configBytes[1] = 0;
					GameScreen.setConfig(1, GameScreen.savedVolume);
					return;
				}
				GameScreen.setConfig(1, 1);
				return;
			}
			GameScreen.setConfig(1, 0);
			return;
		}

		// Both portal items open a popup whose OK button leads to the matching URL through the
		// messagePanel branch below.
		if (item == portalButton) {
			pendingUrl = GameScreen.portalUrl;
			messagePanel = createPopup(okIcon, mainPanel, messages[26]);
			messagePanel.titleIndex = 25;
			pendingExit = false;
			setPanel(messagePanel);
			return;
		}

		if (item == usPortalButton) {
			pendingUrl = GameScreen.disneyUrl;
			messagePanel = createPopup(okIcon, mainPanel, messages[70]);
			messagePanel.titleIndex = 73;
			pendingExit = false;
			setPanel(messagePanel);
			return;
		}

		// The OK of a portal or demo message opens the stored URL. pendingExit additionally resets
		// the platform.
		if (panel == messagePanel && item == messagePanel.leftButton) {
			openUrl(pendingUrl);
			if (pendingExit) {
				Platform.resetState();
			}
			return;
		}

		if (item == resumeButton) {
			enterSubScreen();
			return;
		}

		// The back command depends on the caller, so About opened from the pause menu returns to
		// inGamePanel rather than the main menu.
		if (item == aboutButton) {
			FrameListener.resetInput();
			Element back = panel != inGamePanel ? backCommand : altBackCommand;
			Panel about = GameScreen.createListPanel();
			about.rightButton = back;
			about.titleIndex = 3;
			about.style |= 0x4000;
			if (GameScreen.demoMode) {
				about.addText("DEMO");
			}

			for (int line = 0; line < 1; line++) {
				about.addText(texts[5][0]);
			}

			about.addText("");
			about.addText(messages[15].concat(": ").concat("1.0.3"));
			setPanel(about);
			return;
		}

		// Rebuilds the four help topics, texts[0][3] to texts[0][6], each tagged with its topic
		// number in align so the helpPanel branch can pick its page range.
		if (item == helpButton) {
			Element back = panel != inGamePanel ? backCommand : altBackCommand;
			helpPanel.items.removeAllElements();

			for (int topic = 3; topic < 7; topic++) {
				Element label = GameScreen.createLabel(texts[0][topic]);
				label.align = (byte) topic;
				helpPanel.addItem(label);
			}

			back.align = -1;
			helpPanel.rightButton = back;
			helpPanel.refresh();
			setPanel(helpPanel);
			return;
		}

		// Each topic shows a run of texts[4] entries given as start and count. Example: topic 5
		// shows entries 5 to 22.
		if (panel == helpPanel) {
			if (item == helpPanel.rightButton) {
				return;
			}

			FrameListener.resetInput();
			switch (item.align) {
				case 3:
					showTextPages(texts[0][3], 4, 0, 3);
					break;
				case 4:
					showTextPages(texts[0][4], 4, 3, 2);
					break;
				case 5:
					showTextPages(texts[0][5], 4, 5, 18);
					break;
				case 6:
					showTextPages(texts[0][6], 4, 23, 10);
					break;
				default:
					break;
			}

			return;
		}

		// In demo mode, exiting first shows the demo message with quitButton as the way out.
		if (item == exitConfirmButton) {
			if (GameScreen.demoMode) {
				showDemoMessage(quitButton, messages[71], true);
				return;
			}

			Platform.resetState();
			return;
		}

		if (item == quitButton) {
			Platform.resetState();
			return;
		}

		// Every item except the two exit buttons is handled inside this block, and each handled
		// branch returns.
		if (item != exitButton && item != exitIcon) {
			if (item == menuButton) {
				Panel confirm = createConfirmPanel(menuConfirmButton, inGamePanel, messages[11]);
				confirm.style |= 0x10000;
				setPanel(confirm);
				return;
			}

			if (item == menuConfirmButton) {
				FrameListener.commandCode = 3;
				closeSubScreen();
				return;
			}

			// Loads the current language and sound settings into the option elements before
			// showing them. While a game is running, the pause variant without the language option
			// is used.
			if (item == optionsButton) {
				if (languageOption != null) {
					languageOption.index = (short) languageIndex;
				}

				soundOption.index = GameScreen.getConfigByte(1);
				optionsChanged = false;
				if (GameScreen.subScreen == null) {
					setPanel(optionsPanel);
					return;
				}

				setPanel(pausePanel);
				return;
			}

			if (item == soundOption) {
				optionsChanged = true;
				GameScreen.setConfig(1, soundOption.index);
				return;
			}

			if (item == null) {
				optionsChanged = true;
				GameScreen.setConfig(2, ((Element) null).index);
				return;
			}

			if (item == languageOption) {
				optionsChanged = true;
				languageIndex = (byte) languageOption.index;
				reloadLanguage();
				GameScreen.refreshDisplay();
				return;
			}

			if (item == null) {
				optionsChanged = true;
				GameScreen.setConfig(5, ((Element) null).index);
				return;
			}

			// Leaving options saves the record only when a value changed, and returns to whichever
			// menu matches whether a game is running.
			if (item == optionsBackIcon) {
				if (optionsChanged) {
					saveRecord(0);
				}

				if (GameScreen.subScreen == null) {
					setPanel(mainPanel);
					return;
				}

				setPanel(inGamePanel);
				return;
			}

			if (item == restartButton) {
				Panel confirm = createConfirmPanel(restartConfirmButton, inGamePanel, messages[40]);
				confirm.titleIndex = 36;
				setPanel(confirm);
			} else if (item == restartConfirmButton) {
				GameScreen.subScreen.dispose();
				GameScreen.subScreen = null;
				World.platform = World.levelPlatform;
				System.gc();
				startGame();
				return;
			}

			if (item == backToLevelsButton) {
				showLevelGrid(0);
				return;
			}

			// Past the first difficulty the grid is reached through the difficulty list
			if (item == playButton) {
				// Below 16 only the first difficulty is open, so Play goes straight to grid 0.
				// Otherwise the item is rewritten to startButton and handled by the difficulty
				// list below.
				if (unlockedLevel < 16) {
					selectedLevel = unlockedLevel;
					showLevelGrid(0);
					return;
				}

				item = startButton;
			}

			// Back from the grid works the same way: with only difficulty 0 open it returns to the
			// main menu, otherwise to the difficulty list.
			if (item == gridBackIcon) {
				if (unlockedLevel < 16) {
					mainPanel.refresh();
					setPanel(mainPanel);
					return;
				}

				item = startButton;
			}

			// Builds the difficulty list. Each label's align is the difficulty index passed to
			// showLevelGrid, and the third entry appears only once unlockedLevel exceeds 31.
			if (item == startButton) {
				levelPanel.items.removeAllElements();
				Element label = GameScreen.createLabel(texts[0][0]);
				label.align = 0;
				levelPanel.addItem(label);
				label = GameScreen.createLabel(texts[0][1]);
				label.align = 1;
				levelPanel.addItem(label);
				if (unlockedLevel > 31) {
					label = GameScreen.createLabel(texts[0][2]);
					label.align = 2;
					levelPanel.addItem(label);
				}

				levelPanel.refresh();
				setPanel(levelPanel);
				return;
			}

			if (panel == levelPanel) {
				if (item == levelPanel.rightButton) {
					return;
				}

				// The cursor starts on the newest unlocked level. showLevelGrid resets it to cell
				// 0 when that level lies past the chosen difficulty's cells.
				selectedLevel = unlockedLevel;
				showLevelGrid(item.align);
				return;
			}

			if (item == continueIcon) {
				// Ignore a press that arrives right after the result screen opened
				if (Platform.currentTimeMillis() - lastInputTime < 999L) {
					GameScreen.keyCode = 0;
					return;
				}

				// In demo mode, continuing from level 2 shows the demo message instead of going
				// on.
				if (GameScreen.demoMode && FrameListener.level == 2) {
					showDemoMessage(backToLevelsButton, null, false);
					return;
				}

				// closeSubScreen sets commandCode 5 after a difficulty's last level is won, and
				// continuing then returns to the main menu.
				if (FrameListener.commandCode == 5) {
					mainPanel.refresh();
					setPanel(mainPanel);
					return;
				}

				// commandCode 4 means the level just finished unlocked the next one, so continuing
				// enters that level directly on its platform from levelPlatforms.
				if (FrameListener.commandCode == 4 && unlockedLevel < levelPlatforms.length) {
					World.platform = levelPlatforms[unlockedLevel];
					// Level 1 gets its intro text wrapped here so that paintLevelLoading can draw
					// it under the loading sprite.
					if ((FrameListener.level = unlockedLevel) == 1) {
						prepareHelpText(0, 5, 2, 5, (screenHeight >> 1) + 5, screenWidth - 10,
								(screenHeight >> 1) - 10);
					}

					startGame();
					return;
				}

				// Otherwise the grid opens on the difficulty that contains the level just played,
				// with the cursor on that level.
				selectedLevel = FrameListener.level;
				showLevelGrid(getDifficultyIndex());
				return;
			}

			if (item == menuIcon) {
				mainPanel.refresh();
				setPanel(mainPanel);
				return;
			}

			// Lists the achievements, skipping names equal to "." and wrapping names too wide for
			// the screen. Each label's align keeps the achievement index used by the painter and
			// by onPanelKey.
			if (item == achievementsButton) {
				achievementsPanel.items.removeAllElements();
				int first = -1;

				for (int index = 0; index < 9; index++) {
					String name = texts[1][index];
					if (!name.equals(".")) {
						Element label;
						if (TextFont.measureText(1, name) >= screenWidth - 20) {
							label = GameScreen.createLabel(Panel.wrapText(name, screenWidth - 20, 1));
						} else {
							label = GameScreen.createLabel(name);
						}

						label.align = (byte) index;
						achievementsPanel.addItem(label);
						if (first < 0) {
							first = index;
						}
					}
				}

				if (first >= 0) {
					// Shows the description of the first listed achievement, the unlocked text at
					// index+18 or the locked text at index+9.
					prepareHelpText(0, 1, isUnlocked(first) ? first + 18 : first + 9, 8, screenHeight - 109,
							screenWidth - 16, 84);
				} else {
					helpLines = null;
				}

				achievementsPanel.refresh();
				setPanel(achievementsPanel);
				return;
			}

			if (item == highScoreButton) {
				showHighScores();
				return;
			}

			return;
		}

		Panel confirm = createConfirmPanel(exitConfirmButton, mainPanel, messages[34]);
		confirm.style |= 0x10000;
		confirm.titleIndex = 1;
		setPanel(confirm);
	}

	/**
	 * Fills the menu image slots from resources. Slots 7 and 0 load only while slot 7 is empty,
	 * slot 18 only while it is empty, and slot 2 takes the title image for the "us" or the other
	 * language code.
	 */
	private static void loadMenuImages() {
		if (GameScreen.images[7] == null) {
			loadImageSlot(7, 1);
			loadImageSlot(0, 2);
		}

		loadImageSlot(3, 0);
		String country = languageCodes[languageIndex].toLowerCase();
		if (country.equals("us")) {
			setImage(2, Platform.loadImage("/mt_us"));
		} else {
			setImage(2, Platform.loadImage("/mt_eu"));
		}

		loadImageSlot(16, 14);
		loadImageSlot(17, 13);
		if (getImage(18) == null) {
			loadImageSlot(18, 15);
		}

		loadImageSlot(11, 10);
		loadImageSlot(12, 11);
		loadImageSlot(13, 12);
		loadImageSlot(14, 6);
		loadImageSlot(15, 7);
	}

	/**
	 * Creates each sprite only when the resource data named it and it does not exist yet. Each
	 * ball sprite plays its own sequence, ball n using sequence n.
	 */
	private static void loadSprites() {
		if (cursorSpriteId >= 0 && cursorSprite == null) {
			cursorSprite = new Sprite(cursorSpriteId);
			cursorSprite.enabled = true;
			cursorSprite.setSequence(0);
			cursorSprite.advance();
			Sprite.acquire(cursorSpriteId);
		}

		if (loadingSpriteId >= 0 && loadingSprite == null) {
			loadingSprite = new Sprite(loadingSpriteId);
			loadingSprite.enabled = true;
			loadingSprite.setSequence(0);
			loadingSprite.advance();
			Sprite.acquire(loadingSpriteId);
		}

		if (ballSpriteId >= 0 && ballCount > 0 && ballSprites == null) {
			ballSprites = new Sprite[ballCount];

			for (int ball = 0; ball < ballCount; ++ball) {
				ballSprites[ball] = new Sprite(ballSpriteId);
				ballSprites[ball].enabled = true;
				ballSprites[ball].setSequence(ball);
				ballSprites[ball].advance();
			}

			Sprite.acquire(ballSpriteId);
		}

		Sprite.flushTiles();
	}

	/**
	 * Empties the slots loadMenuImages fills, except slots 7 and 0, which stay loaded.
	 */
	public static void clearMenuSlots() {
		setImage(3, (Glyph) null);
		setImage(2, (Glyph) null);
		setImage(16, (Glyph) null);
		setImage(17, (Glyph) null);
		setImage(18, (Glyph) null);
		setImage(11, (Glyph) null);
		setImage(12, (Glyph) null);
		setImage(13, (Glyph) null);
		setImage(14, (Glyph) null);
		setImage(15, (Glyph) null);
	}

	/**
	 * Drops the cursor and ball sprites and releases their ids. The loading sprite is kept.
	 */
	public static void releaseMenuSlots() {
		if (cursorSprite != null && cursorSpriteId >= 0) {
			cursorSprite = null;
			Sprite.release(cursorSpriteId);
		}

		if (ballSprites != null && ballCount > 0) {
			for (int ball = 0; ball < ballCount; ++ball) {
				ballSprites[ball] = null;
			}

			ballSprites = null;
			Sprite.release(ballSpriteId);
		}

		Sprite.flushTiles();
	}

	/**
	 * Builds a list page titled by the given text from texts[4][start] to texts[4][start+count-1],
	 * skipping "." entries and entry 17 of the run that starts at 5. A "|" line separates entries
	 * after the run's first index.
	 */
	private Panel showTextPages(String title, int group, int start, int count) {
		Panel pages = GameScreen.createListPanel();
		pages.rightButton = helpBackCommand;
		String[] titles = new String[] { title };
		pages.titleIndex = 0;
		pages.labels = titles;

		for (int index = start; index < start + count; ++index) {
			String text;
			if ((start != 5 || index != 17) && !(text = texts[4][index]).equals(".")) {
				if (index > start) {
					pages.addText("|");
				}

				pages.addText(text);
			}
		}

		pages.refresh();
		setPanel(pages);
		return null;
	}

	protected final void paintItem(Panel panel, Element item, int y) {
		Painter painter = Platform.getPainter();

		// An item counts as selected only in scrollable panels.
		boolean selected = (panel.style & Panel.STYLE_SCROLLABLE) != 0 && panel.selectedItem == item;

		if ((panel.style & 0x800) != 0) {
			// The selected entry blinks
			if (!selected || (frameCount & 4) != 0) {
				item.paint(painter, y);
			}
		} else {
			item.paint(painter, y);
		}
	}

	/**
	 * Draws the arrows as frames of image 0, centred horizontally: frame 0 at footerHeight above
	 * the bottom for up, and frame 1 half the image height plus one above the bottom for down.
	 */
	public final void drawScrollArrows(boolean showDown, boolean showUp, boolean showLeft, boolean showRight) {
		if (showDown || showUp || showLeft || showRight) {
			int width = getImageWidth(0);
			int x = screenWidth - width >> 1;
			int bottom = footerHeight;
			if (showUp) {
				GlyphLoader.drawSpriteFrame(getImage(0), x, screenHeight - bottom, 1, 2, 0, 0);
			}

			if (showDown) {
				int offset = (getImageHeight(0) >> 1) + 1;
				GlyphLoader.drawSpriteFrame(getImage(0), x, screenHeight - offset, 1, 2, 0, 1);
			}

		}
	}

	/**
	 * Clears progress on top of the base reset: current level, unlocked level, every achievement
	 * and every best score.
	 */
	protected final void resetFlags() {
		super.resetFlags();
		FrameListener.level = 0;
		unlockedLevel = 0;
		levelStars[0] = 0;
		levelStars[1] = 0;
		levelStars[2] = 0;
		levelStars[3] = 0;
		levelStars[4] = 0;
		levelStars[5] = 0;
		levelStars[6] = 0;
		levelStars[7] = 0;
		levelStars[8] = 0;

		for (int index = 0; index < bestScores.length; ++index) {
			bestScores[index] = 0;
		}
	}

	/**
	 * Creates every menu element and panel once. onItemSelected later recognises them by identity,
	 * so replacing one here means updating the matching branch.
	 */
	protected final Panel createMainPanel() {
		Panel main = GameScreen.createFullPanel();
		main.style |= 0x201;
		main.titleIndex = 67;
		startButton = GameScreen.createSelector(42, messages);
		playButton = GameScreen.createSelector(42, messages);
		achievementsButton = GameScreen.createSelector(69, messages);
		highScoreButton = GameScreen.createSelector(33, messages);
		optionsButton = GameScreen.createSelector(18, messages);
		helpButton = GameScreen.createSelector(2, messages);
		aboutButton = GameScreen.createSelector(3, messages);
		exitButton = GameScreen.createSelector(1, messages);
		exitIcon = new Element(4, getImage(6));
		quitButton = GameScreen.createSelector(1, messages);
		backToLevelsButton = GameScreen.createSelector(5, messages);
		okIcon = new Element(4, getImage(7));
		this.fillMenuItems(main);
		int[] soundTexts;
		(soundTexts = new int[4])[0] = 8;
		soundTexts[1] = 61;
		soundTexts[2] = 62;
		soundTexts[3] = 63;
		this.soundOption = new Element(0, soundTexts);
		this.soundOption.hintIndex = 59;
		if (languageCount > 1) {
			int[] languages = new int[languageCount];

			for (int index = 0; index < languageCount; ++index) {
				languages[index] = 0;
			}

			this.languageOption = new Element(0, languages);
			this.languageOption.hintIndex = 19;
		}

		resumeButton = GameScreen.createSelector(14, messages);
		restartButton = GameScreen.createSelector(36, messages);
		menuButton = GameScreen.createSelector(67, messages);
		this.menuConfirmButton = new Element(0, 9);
		this.exitConfirmButton = new Element(0, 9);
		this.restartConfirmButton = new Element(0, 9);
		this.backCommand = GameScreen.createPanelItem(5, main);
		// Pause menu shown during play. Its right button resumes the game.
		inGamePanel = GameScreen.createFullPanel();
		inGamePanel.style |= 0x200;
		inGamePanel.titleIndex = 41;
		inGamePanel.addItem(resumeButton);
		inGamePanel.addItem(restartButton);
		inGamePanel.addItem(optionsButton);
		inGamePanel.addItem(helpButton);
		inGamePanel.addItem(menuButton);
		inGamePanel.rightButton = resumeButton;
		inGamePanel.refresh();
		this.altBackCommand = GameScreen.createPanelItem(5, inGamePanel);
		levelPanel = GameScreen.createFullPanel();
		levelPanel.style |= 0x201;
		levelPanel.rightButton = this.backCommand;
		levelPanel.titleIndex = 42;
		levelPanel.listener = this;
		pausePanel = this.createOptionsPanel(true);
		pausePanel.titleIndex = 18;
		optionsPanel = this.createOptionsPanel(false);
		optionsPanel.titleIndex = 18;
		gridBackIcon = new Element(4, getImage(5));
		// The grid area starts 38 px from the top with an 8 px margin on each side. Its height
		// comes from computeY(38, 18).
		int gridHeight = GlyphLoader.computeY(38, 18);
		gridPanel = new Panel(screenWidth - 16, gridHeight);
		gridPanel.offsetX = 8;
		gridPanel.offsetY = 38;
		gridPanel.visibleHeight = gridPanel.height;
		gridPanel.anchor = 17;
		gridPanel.style = 335904;
		gridPanel.listener = instance;
		gridPanel.addItem(GameScreen.createLabel(" "));
		gridPanel.rightButton = gridBackIcon;
		int hintHeight = GlyphLoader.computeY(12, 119);
		achievementsPanel = new Panel(screenWidth - 28 - 6, hintHeight);
		achievementsPanel.offsetX = 28;
		achievementsPanel.offsetY = 12;
		achievementsPanel.visibleHeight = achievementsPanel.height;
		achievementsPanel.anchor = 20;
		achievementsPanel.style = 8224;
		achievementsPanel.style |= 0x20000;
		achievementsPanel.listener = instance;
		achievementsPanel.rightButton = backCommand;
		helpPanel = GameScreen.createFullPanel();
		helpPanel.style |= 0x21;
		helpPanel.titleIndex = 2;
		this.helpBackCommand = GameScreen.createPanelItem(5, helpPanel);
		continueIcon = new Element(4, getImage(7));
		this.menuIcon = new Element(4, getImage(6));
		main.refresh();
		return main;
	}

	/**
	 * Rebuilds the main menu in display order. Portal entries appear only when their URL exists,
	 * the second one only for the "us" language code, and their elements are created once and
	 * reused.
	 */
	private void fillMenuItems(Panel menu) {
		menu.items.removeAllElements();
		menu.addItem(playButton);
		if (GameScreen.portalUrl != null) {
			if (this.portalButton == null) {
				this.portalButton = GameScreen.createSelector(25, messages);
			}

			menu.addItem(this.portalButton);
		}

		String country = languageCodes[languageIndex].toLowerCase();
		if (country.equals("us") && GameScreen.disneyUrl != null) {
			if (this.usPortalButton == null) {
				this.usPortalButton = GameScreen.createSelector(73, messages);
			}

			menu.addItem(this.usPortalButton);
		}

		menu.addItem(achievementsButton);
		menu.addItem(optionsButton);
		menu.addItem(helpButton);
		menu.addItem(aboutButton);
		menu.addItem(exitButton);
	}

	/**
	 * Builds one options panel. The in-game variant leaves out the language option, and both share
	 * optionsBackIcon so a single branch handles leaving either.
	 */
	private Panel createOptionsPanel(boolean inGame) {
		Panel options = GameScreen.createFullPanel();
		options.style |= 0x8001;
		options.addItem(this.soundOption);
		if (!inGame && languageCount > 1) {
			options.addItem(this.languageOption);
			options.style |= 0x40;
		}

		if (this.optionsBackIcon == null) {
			this.optionsBackIcon = new Element(4, getImage(5));
		}

		options.rightButton = this.optionsBackIcon;
		options.listener = this;
		options.refresh();
		return options;
	}

	/**
	 * Reads record slot 0 in the exact order saveState writes it: config bytes, language, unlocked
	 * level, nine star bytes, then 41 ints.
	 */
	protected final void loadState(int slot, ByteStream in) {
		if (in == null) {
			return;
		}

		switch (slot) {
			case 0:
				in.readBytes(GameScreen.configBytes, 0, GameScreen.configBytes.length);
				languageIndex = in.readByte();
				unlockedLevel = in.readByte();
				in.readBytes(levelStars, 0, levelStars.length);
				for (int index = 0; index < bestScores.length; ++index) {
					bestScores[index] = in.readInt();
				}
				break;
			default:
				break;
		}
	}

	protected final void saveState(int slot, ByteStream out) {
		switch (slot) {
			case 0:
				out.writeBytes(GameScreen.configBytes, 0, GameScreen.configBytes.length);
				out.writeByte(languageIndex);
				// unlockedLevel is stored in a single byte.
				out.writeByte(unlockedLevel);
				out.writeBytes(levelStars, 0, levelStars.length);
				for (int index = 0; index < bestScores.length; ++index) {
					out.writeInt(bestScores[index]);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the six text groups of the current language. messagePanel is dropped so that it is
	 * rebuilt with the new strings.
	 */
	protected final void onMessagesLoaded(DataReader reader) {
		texts = null;
		texts = new String[6][];

		for (int group = 0; group < texts.length; ++group) {
			texts[group] = GameScreen.readStringArray(texts[group], reader);
		}

		messagePanel = null;
	}

	/**
	 * Copies two texts into messages 69 and 25, the labels of the achievements and portal
	 * selectors, reloads the title image for the language, and rebuilds the main menu entries.
	 */
	protected final void onLoaded() {
		messages[69] = texts[0][7];
		messages[25] = texts[0][18];
		String country = languageCodes[languageIndex].toLowerCase();
		if (country.equals("us")) {
			setImage(2, Platform.loadImage("/mt_us"));
		} else {
			setImage(2, Platform.loadImage("/mt_eu"));
		}

		if (mainPanel != null) {
			this.fillMenuItems(mainPanel);
		}

	}

	/**
	 * Wraps texts[group][index] in font 0 to width minus 6 and stores the box position for
	 * drawHelpText. Example: height 84 with a 10 px font gives (84 - 12) / 12 + 1 = 7 visible
	 * lines.
	 */
	private static void prepareHelpText(int font, int group, int index, int left, int top, int width,
			int height) {
		textFont = 0;
		helpLines = Panel.wrapText(texts[group][index], width - 6, 0);
		textScroll = 0;
		visibleLines = (height - 2 - 10) / (TextFont.getHeight(0) + 2) + 1;
		textLeft = left;
		textTop = top;
	}

	/**
	 * Draws the wrapped lines top-down with 2 px extra spacing, stopping at visibleLines, so
	 * longer text is cut off.
	 */
	private static void drawHelpText() {
		if (helpLines == null) {
			return;
		}
		int line = 0;
		int y = textTop + 2 + 5;

		while (line < helpLines.length && line < visibleLines) {
			TextFont.drawText(textFont, helpLines[line], textLeft + 3, y, 20);
			line++;
			y += TextFont.getHeight(textFont) + 2;
		}
	}

	/**
	 * Reads the game tables in the fixed order of the resource layout, skipping some bytes and
	 * shorts. Each table is a short count followed by its entries, so a change in order shifts
	 * every later table.
	 */
	protected final void readScreenData(DataReader reader) {
		reader.readShort();
		spriteIds[0] = reader.readByte();
		reader.readByte();
		reader.readByte();

		for (int index = 1; index < 25; ++index) {
			spriteIds[index] = reader.readByte();
		}

		short count;
		ballSpeeds = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			ballSpeeds[index] = reader.readByte();
		}

		tableB = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			tableB[index] = reader.readByte();
		}

		World.maxAmmo = reader.readInt();
		World.ammoRegenTable = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			World.ammoRegenTable[index] = reader.readByte();
		}

		World.ammoDrainTable = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			World.ammoDrainTable[index] = reader.readByte();
		}

		// Routes are stored as length-prefixed byte runs
		short total = reader.readShort();
		int read = 0;
		int route = 0;
		World.introTexts = new int[16][];
		// total counts bytes, including each length byte. Example: total 7 holding runs of 3 and 2
		// gives 1 + 3 + 1 + 2 = 7 bytes and two routes.
		while (read < total) {
			byte length = reader.readByte();
			read++;
			World.introTexts[route] = new int[length];
			for (int index = 0; index < length; ++index) {
				World.introTexts[route][index] = reader.readByte();
				read++;
			}
			route++;
		}

		World.levelAmmoTable = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			World.levelAmmoTable[index] = reader.readInt();
		}

		World.levelSpeedTable = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			World.levelSpeedTable[index] = reader.readByte();
		}

		World.levelSpriteTable = new int[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			World.levelSpriteTable[index] = reader.readByte();
		}

		levelCaps = new byte[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			levelCaps[index] = reader.readByte();
		}

		levelPlatforms = new byte[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			levelPlatforms[index] = reader.readByte();
		}

		levelBackgrounds = new byte[count = reader.readShort()];
		for (int index = 0; index < count; ++index) {
			levelBackgrounds[index] = reader.readByte();
		}

		count = reader.readShort();
		for (int index = 0; index < count; ++index) {
			// Each setting is a tag byte followed by a value byte, and unknown tags read nothing
			// more.
			switch (reader.readByte()) {
				case 0:
					startLevel = reader.readByte();
					startLevel = -1;
					startLevel = -1;
					break;
				case 1:
					ballCount = reader.readByte();
					break;
				case 2:
					ballSpriteId = reader.readByte();
					break;
				case 3:
					cursorSpriteId = reader.readByte();
					break;
				case 4:
					loadingSpriteId = reader.readByte();
					break;
				default:
					break;
			}
		}

		if ((count = reader.readShort()) > 0) {
			World.menuSpriteIds = new int[count];
			for (int index = 0; index < count; ++index) {
				// Each menu sprite id is followed by a short that is skipped.
				World.menuSpriteIds[index] = reader.readByte();
				reader.readShort();
			}
		}

		// Each particle effect is 16 fixed fields followed by a counted list of colours and one trailing
		// short that is skipped.
		particleConfigs = new int[count = reader.readShort()][16];
		particleColors = new int[count][];

		for (int effect = 0; effect < count; ++effect) {
			particleConfigs[effect][0] = reader.readByte();
			particleConfigs[effect][1] = reader.readByte();
			particleConfigs[effect][2] = reader.readShort();
			particleConfigs[effect][3] = reader.readShort();
			particleConfigs[effect][4] = reader.readByte();
			particleConfigs[effect][5] = reader.readByte();
			particleConfigs[effect][6] = reader.readByte();
			particleConfigs[effect][7] = reader.readByte();
			particleConfigs[effect][8] = reader.readShort();
			particleConfigs[effect][9] = reader.readShort();
			particleConfigs[effect][10] = reader.readByte();
			particleConfigs[effect][11] = reader.readByte();
			particleConfigs[effect][12] = reader.readByte();
			particleConfigs[effect][13] = reader.readByte();
			particleConfigs[effect][14] = reader.readByte();
			particleConfigs[effect][15] = reader.readByte();
			short codeCount = reader.readShort();
			particleColors[effect] = new int[codeCount];

			for (int index = 0; index < particleColors[effect].length; ++index) {
				particleColors[effect][index] = reader.readInt();
			}

			reader.readShort();
		}

	}

	/**
	 * Handles keys before the base panel logic. Escape on the main menu asks to exit, grid keys
	 * move the cursor with wrap-around, and achievement keys refresh the description.
	 */
	protected final void onPanelKey(Panel panel, int key) {
		if (panel == mainPanel) {
			if (key == 13) {
				onItemSelected(this.exitIcon, panel);
				return;
			}
		} else if (panel == gridPanel) {
			// Cursor cell within the difficulty, counted row by row. Example: row 2, column 1 with
			// 4 columns is cell 9.
			int cell = this.cursorRow * columns + this.cursorCol;
			if (key == 19 || key == 5) {
				// Left wraps to the last column, then pulls back onto the last real cell when a
				// short last row leaves no level there.
				if (--this.cursorCol < 0) {
					this.cursorCol = columns - 1;
				}

				if (this.cursorRow * columns + this.cursorCol > levelCount - 1) {
					this.cursorCol = levelCount % columns - 1;
				}
			} else if (key == 20 || key == 7) {
				// Right wraps to column 0 of the same row after the last column or the last level.
				if (cell >= levelCount - 1 || ++this.cursorCol > columns - 1) {
					this.cursorCol = 0;
				}
			} else if (key == 17 || key == 3) {
				if (--this.cursorRow < 0) {
					// Up from row 0 wraps to the last row. Example: 16 levels in 4 columns divide
					// evenly, so the row becomes 16 / 4 - 1 = 3.
					int fullRows = levelCount % columns == 0 ? 1 : 0;
					this.cursorRow = levelCount / columns - fullRows;
					if (this.cursorRow * columns + this.cursorCol > levelCount - 1) {
						--this.cursorRow;
					}
				}
			} else if (key == 18 || key == 9) {
				// Down wraps to row 0 when the cell below would lie past the last level.
				if (cell + columns > levelCount - 1) {
					this.cursorRow = 0;
				} else {
					++this.cursorRow;
				}
			} else if (key == 6 || key == 16 || key == 14) {
				int level;
				// Locked cells ignore the select key. The level must also index levelPlatforms.
				if ((level = cell + levelBase) > unlockedLevel) {
					return;
				}

				if (level >= 0 && level <= levelPlatforms.length - 1) {
					World.platform = levelPlatforms[level];
					FrameListener.level = level;
					if (level == 1) {
						prepareHelpText(0, 5, 2, 5, (screenHeight >> 1) + 5, screenWidth - 10,
								(screenHeight >> 1) - 10);
					}

					startGame();
					return;
				}

				return;
			}
		}

		super.onPanelKey(panel, key);
		if (panel == achievementsPanel) {
			byte index;
			// The base handler has already moved the selection, so the description is rebuilt for
			// the newly selected achievement.
			if (key == 18 || key == 9 || key == 17 || key == 3) {
				index = achievementsPanel.selectedItem.align;
				prepareHelpText(0, 1, levelStars[index] < maxStars[index] ? index + 9 : index + 18,
						8, screenHeight - 109, screenWidth - 16, 84);
				return;
			}

			if (key == 6 && cheatEnabled) {
				index = achievementsPanel.selectedItem.align;
				if (levelStars[index] < maxStars[index]) {
					levelStars[index] = maxStars[index];
				} else {
					levelStars[index] = 0;
				}

				prepareHelpText(0, 1, levelStars[index] < maxStars[index] ? index + 9 : index + 18,
						8, screenHeight - 109, screenWidth - 16, 84);
			}
		}

	}

	/**
	 * Paints behind panels that have any of style bits 0x38: the running game frame when one
	 * exists, otherwise the menu image, or a flat colour when that image is missing, with the ball
	 * sprites at screen centre.
	 */
	protected final void paintBackground(Panel panel) {
		if ((panel.style & 0x38) != 0) {
			if (GameScreen.subScreen != null) {
				GameScreen.subScreen.paintFrame();
			} else {
				Painter painter;
				(painter = Platform.getPainter()).setClip(0, 0, screenWidth, screenHeight);
				if (getImage(3) != null) {
					painter.drawImage(getImage(3), screenWidth >> 1, 0, 17);
				} else {
					painter.setColor(0x24469D);
					painter.fillRect(0, 0, screenWidth, screenHeight);
				}

				if (ballSprites != null) {
					for (int ball = 0; ball < ballCount; ++ball) {
						ballSprites[ball].draw(screenWidth >> 1, screenHeight >> 1);
						ballSprites[ball].advance();
					}
				}
			}

			int frameWidth = panel.width + 2;
			int frameLeft = (screenWidth - frameWidth) / 2;
			Painter painter = Platform.getPainter();
			painter.setClip(0, 0, screenWidth, screenHeight);
			Glyph title;
			if ((panel.style & 1) != 0 && (title = GameScreen.getImage(2)) != null) {
				painter.drawImage(title, frameLeft + (frameWidth >> 1), 29, 3);
			}

			// Unless style bit 0x40000 is set, draws the title bar and a shadow frame. The frame
			// is clipped above the footer: with screenHeight 320, footer 18, offsetY 60 and
			// contentHeight 300 it becomes 320 - 60 - 18 - 2 + 10 = 250 high.
			if (panel != null && (panel.style & 0x40000) == 0) {
				int bottom = footerHeight;
				int titleY = panel.offsetY - 11 - 10;
				if ((panel.style & 0x20000) == 0 && panel.titleIndex >= 0 && panel.labels != null) {
					painter.setColor(0);
					painter.fillRect(0, titleY - 11, screenWidth, 22);
					TextFont.drawText(3, panel.labels[panel.titleIndex], this.textX, titleY, 6);
				}

				int frameHeight = this.contentHeight + 10;
				if (panel.offsetY + 5 + this.contentHeight > screenHeight - bottom - 2) {
					frameHeight = screenHeight - panel.offsetY - bottom - 2 + 10;
				}

				drawShadow(painter, (screenWidth - panel.width >> 1) - 10, panel.offsetY - 5, panel.width + 20,
						frameHeight);
			}

		}
	}

	/**
	 * Paints the panel through the base class, then overlays the result texts, the level grid or
	 * the achievement icons depending on which panel it is.
	 */
	protected final void paintPanel(Panel panel) {
		frameCount++;
		if (panel == null) {
			return;
		}

		Painter painter;
		(painter = Platform.getPainter()).setClip(0, 0, screenWidth, screenHeight);
		super.paintPanel(panel);
		if (currentPanel == resultPanel) {
			// Outcomes other than 1, 4 and 5 show the wrapped loss text in a shadow box at 1.5
			// line spacing. A won run shows texts[0][9] above the panel.
			if (FrameListener.commandCode != 1 && FrameListener.commandCode != 4 && FrameListener.commandCode != 5) {
				if (helpLines != null) {
					int lineHeight = TextFont.getHeight(3);
					drawShadow(painter, 10, 10, screenWidth - 20,
							helpLines.length * lineHeight + (helpLines.length - 1) * (lineHeight >> 1) + 20);
					int y = 20;

					for (int line = 0; line < helpLines.length; ++line) {
						TextFont.drawText(3, helpLines[line], screenWidth >> 1, y, 17);
						y += lineHeight * 3 / 2;
					}
				}
			} else {
				String text = texts[0][9];
				int y = resultPanel.offsetY - 5 - TextFont.getHeight(3) >> 1;
				drawShadow(painter, 10, 10, screenWidth - 20, resultPanel.offsetY - 20 - 5);
				TextFont.drawText(3, text, screenWidth >> 1, y, 17);
			}
		}

		if (panel == gridPanel) {
			int rowY = gridY;
			int number = 0;
			int current = cursorRow * columns + cursorCol;
			// Images 14 and 15 hold ten digit frames each, so one digit is a tenth of the image
			// width. Image 14 is for open cells and 15 for locked ones.
			int openWidth = getImageWidth(14) / 10;
			int lockedWidth = getImageWidth(15) / 10;
			int digitHeight = getImageHeight(14);
			int titleY = getImageHeight(11) >> 1;
			painter.setColor(0);
			painter.fillRect(0, titleY - 11, screenWidth, 22);
			// The title numbers the cell within the shown difficulty, counting from 1.
			TextFont.drawText(3, new StringBuffer().append(messages[52]).append(" ").append(current + 1).toString(),
					gridPanel.offsetX, titleY, 6);
			// The difficulty icon shown top-right comes from levelPlatforms for the absolute level
			// under the cursor.
			switch (levelPlatforms[current + levelBase]) {
				case 0:
					painter.drawImage(getImage(11), screenWidth - 10, 0, 24);
					break;
				case 1:
					painter.drawImage(getImage(12), screenWidth - 10, 0, 24);
					break;
				case 2:
					painter.drawImage(getImage(13), screenWidth - 10, 0, 24);
					break;
				default:
					break;
			}

			// Draws one row per pass. The loop ends only after the last cell, where the cursor and
			// the start icon are drawn.
			while (true) {
				int column = 0;
				int cellX = gridX;

				do {
					int image;
					int digitWidth;
					if (number + levelBase <= unlockedLevel) {
						image = 14;
						digitWidth = openWidth;
					} else {
						image = 15;
						digitWidth = lockedWidth;
					}

					// Number 11 is drawn as two single "1" frames 8 px apart instead of as a
					// two-digit number.
					if (number + 1 == 11) {
						GlyphLoader.drawFrameNumber(getImage(image), 1, 1, cellX - 2, rowY - (digitHeight >> 1), 0,
								false);
						GlyphLoader.drawFrameNumber(getImage(image), 1, 1, cellX + 6, rowY - (digitHeight >> 1), 0,
								false);
					} else {
						GlyphLoader.drawFrameNumber(getImage(image), number + 1, number + 1 < 10 ? 1 : 2,
								cellX + (number + 1 == 1 ? 3 : number + 1 < 10 ? digitWidth >> 1 : (digitWidth >> 1) + 3),
								rowY - (digitHeight >> 1), 0, false);
					}

					cellX += cellWidth;
					++number;
					++column;
				} while (column < columns && number < levelCount);

				rowY += cellHeight;
				if (number >= levelCount) {
					if (cursorSprite != null) {
						cursorSprite.draw(gridX + cursorCol * cellWidth, gridY + cursorRow * cellHeight);
						cursorSprite.advance();
					} else {
						// Four dots spinning around the selected cell
						int radius = getImageHeight(18) >> 1;
						int centerX = gridX + cursorCol * cellWidth;
						int centerY = gridY + cursorRow * cellHeight;
						if ((spinAngle += 12) >= 360) {
							spinAngle = 0;
						}

						// Each dot trails the previous one by 18 degrees on a radius of 19.
						// Example: at spinAngle 350 the last dot sits at 350 + 54 - 360 = 44.
						for (int dot = 0; dot < 4; ++dot) {
							int angle;
							if ((angle = spinAngle + dot * 18) >= 360) {
								angle -= 360;
							}

							FixedMath.rotate(angle, 19);
							GlyphLoader.drawSpriteFrame(getImage(18), FixedMath.rotatedX + centerX - radius,
									FixedMath.rotatedY + centerY - radius, 4, 1, dot, 0);
						}
					}

					painter.setClip(0, 0, screenWidth, screenHeight);
					// The start icon appears only when the cell under the cursor is open.
					if (levelBase + current <= unlockedLevel) {
						painter.drawImage(getImage(7), 1, screenHeight - 1, 36);
					}
					break;
				}
			}
		}

		if (panel == achievementsPanel) {
			drawAchievements(painter);
		}
	}

	/**
	 * Walks the visible rows from topIndex and stops at the first one that would overflow the
	 * panel. Each row gets a locked icon, a progress number or a done icon, and the description
	 * box is drawn last.
	 */
	private void drawAchievements(Painter painter) {
		int halfHeight = TextFont.getHeight(1) >> 1;
		int y = 15;
		int top = achievementsPanel.offsetY;
		int size = achievementsPanel.items.size();

		for (int index = achievementsPanel.topIndex; index < size; ++index) {
			Element entry;
			int step = (entry = (Element) achievementsPanel.items.elementAt(index)).getHeight() + entry.spacing;
			if (achievementsPanel.offsetY + achievementsPanel.height < top + step - entry.spacing) {
				break;
			}

			top += step;
			byte id = entry.align;
			if (levelStars[id] == 0) {
				painter.drawImage(getImage(17), 16, y + halfHeight, 3);
			} else if (levelStars[id] < maxStars[id]) {
				byte progress = levelStars[id];
				// Achievement 6 stores a level code, so it shows the streak length instead: 2 when
				// bit 0x20 is set, otherwise 1.
				if (id == 6) {
					progress = (progress & 0x20) == 0 ? (byte) 1 : (byte) 2;
				}

				TextFont.drawText(1, new StringBuffer().append("").append(progress).toString(), 16, y, 17);
			} else {
				painter.setColor(65280);
				painter.drawImage(getImage(16), 16, y + halfHeight, 3);
			}

			y += step;
		}

		drawShadow(painter, -2, screenHeight - 109, screenWidth + 4, 84);
		drawHelpText();
	}

	protected final void paintLoading() {
		Painter painter;
		(painter = Platform.getPainter()).setColor(0);
		painter.fillRect(0, 0, screenWidth, screenHeight);
		if (getImage(3) != null) {
			painter.drawImage(getImage(3), screenWidth >> 1, 0, 17);
		}

		TextFont.drawText(0, messages[16], screenWidth >> 1, screenHeight - 1, 33);
	}

	/**
	 * Level 1 lifts the sprite and text into the upper half so that the intro text prepared
	 * earlier fits below them.
	 */
	protected final void paintLevelLoading(Painter painter) {
		painter.setClip(0, 0, screenWidth, screenHeight);
		painter.setColor(0);
		painter.fillRect(0, 0, screenWidth, screenHeight);
		int spriteY = screenHeight / 3;
		int textY = (screenHeight << 1) / 3;
		if (FrameListener.level == 1) {
			spriteY = screenHeight >> 2;
			textY = screenHeight >> 1;
			drawHelpText();
		}

		if (loadingSprite != null) {
			loadingSprite.draw(screenWidth >> 1, spriteY);
			loadingSprite.advance();
		}

		TextFont.drawText(0, messages[16], screenWidth >> 1, textY, 33);
	}

	/**
	 * Maps levels 0-15 to 0, 16-31 to 1 and any higher level to 2, the same blocks showLevelGrid
	 * uses.
	 */
	private static int getDifficultyIndex() {
		if (FrameListener.level < 16) {
			return 0;
		}
		if (FrameListener.level < 32) {
			return 1;
		}
		return 2;
	}

	/**
	 * Sets the cell count, columns and base for the difficulty, then spaces the cells so the first
	 * and last columns and rows span the grid area. The cursor lands on selectedLevel within it.
	 */
	private void showLevelGrid(int difficulty) {
		levelBase = 0;
		levelCount = 16;
		switch (difficulty) {
			case 0:
				levelCount = 16;
				columns = 4;
				levelBase = 0;
				break;
			case 1:
				levelCount = 16;
				columns = 4;
				levelBase = 16;
				break;
			case 2:
				levelCount = 9;
				columns = 3;
				levelBase = 32;
				break;
			default:
				break;
		}

		this.gridX = gridPanel.offsetX + 20;
		// Cells are positions from gridX to screenWidth - gridX, hence columns - 1 gaps. Example:
		// screenWidth 240 and offsetX 8 give gridX 28 and (240 - 56) / 3 = 61.
		this.cellWidth = (screenWidth - 2 * this.gridX) / (columns - 1);
		this.gridY = gridPanel.offsetY + 20;
		int fullRows = levelCount % columns == 0 ? 1 : 0;
		// With full rows, the divisor is the row count minus one. Example: 16 levels in 4 columns
		// gives 3 gaps, and 9 in 3 gives 2.
		this.cellHeight = (gridPanel.height - 40) / (levelCount / columns - fullRows);
		selectedLevel -= levelBase;
		// A selected level at or past the last cell resets the cursor to cell 0.
		if (selectedLevel >= levelCount) {
			selectedLevel = 0;
		}

		this.cursorRow = selectedLevel / columns;
		this.cursorCol = selectedLevel - this.cursorRow * columns;
		gridPanel.refresh();
		setPanel(gridPanel);
	}

	/**
	 * Lists one line per bestScores entry, labelled with the level number counted from 1.
	 */
	private void showHighScores() {
		Panel scores;
		(scores = GameScreen.createListPanel()).anchor = 17;
		scores.offsetX = screenWidth >> 1;
		scores.rightButton = backCommand;
		scores.titleIndex = 33;

		for (int index = 0; index < bestScores.length; ++index) {
			scores.addText(new StringBuffer().append(messages[52]).append(" ").append(index + 1).append("   ")
					.append(bestScores[index]).toString());
		}

		scores.refresh();
		setPanel(scores);
	}

	private static boolean isUnlocked(int index) {
		if (levelStars[index] >= maxStars[index]) {
			return true;
		}
		return false;
	}

	/**
	 * Updates one achievement from the run just finished and returns true only when this call
	 * takes it from locked to unlocked. It must run before closeSubScreen raises unlockedLevel,
	 * because case 4 compares against it.
	 */
	private static boolean tryUnlock(int index) {
		if (isUnlocked(index)) {
			return false;
		}

		byte goal = maxStars[index];
		switch (index) {
			case 0:
				if (0 >= goal) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 1:
				if (0 >= goal) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 2:
				if (0 >= goal) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 3:
				if (World.piecesCaught > goal) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 4: {
				int level;
				// Below level 10, winning the newest level records level+1 as progress. Example:
				// winning level 9 stores 10, which meets the goal of 10.
				if ((level = FrameListener.level) < 10 && level == unlockedLevel) {
					levelStars[index] = (byte) (level + 1);
					break;
				}
				if (level >= 10) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			}
			case 5:
				// The threshold is ten times the goal. Example: goal 30 needs scoreBonus above 300.
				if (World.scoreBonus > goal * 10) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 6:
				if (World.ballsLost <= 0) {
					// Low bits keep the last level, bit 0x20 marks a second run in a row
					byte stored;
					// Bits 0-4 hold the level number plus one of the last run, which is the next
					// level, and bit 0x20 marks that this next level was just won too. A third
					// level in a row stores 127, which equals the goal in maxStars[6], so the
					// achievement counts as unlocked.
					int lastLevel = (stored = levelStars[index]) & 0x1f;
					int repeated = stored & 0x20;
					byte next;
					if (lastLevel != 0 && lastLevel == FrameListener.level) {
						if (repeated == 0) {
							// The level number plus one is masked to five bits, so level 31 stores
							// 0 and cannot start a streak. Example: level 4 stores 5, and
							// level 5 then stores 0x20 | 6 = 38.
							next = (byte) (0x20 | FrameListener.level + 1 & 0x1f);
						} else {
							next = 127;
						}
					} else {
						next = (byte) (FrameListener.level + 1 & 0x1f);
					}

					levelStars[index] = next;
					break;
				}
				levelStars[index] = 0;
				break;
			case 7:
				if (World.abilityUseCount == 0) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			case 8:
				if (World.bombCount >= goal) {
					levelStars[index] = (byte) (goal + 1);
				}
				break;
			default:
				break;
		}

		if (isUnlocked(index)) {
			return true;
		}
		return false;
	}

	protected final FrameListener createScreen() {
		return new World();
	}

	/**
	 * Called when the World screen ends. It reloads menu resources, then chooses the next screen
	 * from commandCode: 3 goes to the main menu, 1, 2 and 4 go to the result panel, and any other
	 * value goes to the grid.
	 */
	protected final void closeSubScreen() {
		super.closeSubScreen();
		System.gc();
		loadMenuImages();
		loadSprites();
		if (FrameListener.commandCode == 3) {
			setPanel(mainPanel);
		} else if (FrameListener.commandCode != 1 && FrameListener.commandCode != 2 && FrameListener.commandCode != 4) {
			selectedLevel = FrameListener.level;
			this.showLevelGrid(getDifficultyIndex());
		} else {
			int mode = FrameListener.commandCode;
			String summary = "";
			// A win adds the score and best score lines, updates the best score, and appends each
			// newly unlocked achievement under one heading.
			if (mode == 1) {
				String scoreLine = new StringBuffer().append(summary).append(messages[35]).append(": ")
						.append(World.score).toString();
				summary = new StringBuffer().append(scoreLine).append("|").append(messages[68])
						.append(": ").append(bestScores[FrameListener.level]).toString();
				if (World.score > bestScores[FrameListener.level]) {
					bestScores[FrameListener.level] = World.score;
				}

				boolean announced = false;

				for (int index = 0; index < levelStars.length; ++index) {
					if (tryUnlock(index)) {
						if (!announced) {
							summary = new StringBuffer().append(summary).append("|||").append(texts[0][17])
									.append("|").toString();
							announced = true;
						}

						summary = new StringBuffer().append(summary).append("|").append(texts[1][index])
								.toString();
					}
				}
			} else if (mode == 2) {
				// Forcing ballsLost above zero makes tryUnlock reset achievement 6's streak when the
				// run ends this way.
				World.ballsLost = 99;
				tryUnlock(6);
				helpLines = Panel.wrapText(texts[0][10], screenWidth - 40, 3);
			}

			// Winning the newest level unlocks the next one and turns the outcome into 4, which
			// continueIcon uses to start that level.
			if (FrameListener.level == unlockedLevel && FrameListener.commandCode == 1) {
				++unlockedLevel;
				FrameListener.commandCode = 4;
			}

			if (GameScreen.demoMode && unlockedLevel >= 2) {
				unlockedLevel = 2;
			}

			// Saves after every result, so best scores and achievements persist even when the
			// player quits from the result screen.
			saveRecord(0);
			int resultHeight = GlyphLoader.computeY(70, 30);
			Panel result = new Panel(screenWidth - 40, resultHeight);
			result.style |= 0x20010;
			result.style |= mode == 2 ? 262144 : 0;
			result.offsetX = screenWidth >> 1;
			result.offsetY = 70;
			result.anchor = 17;
			result.addText(summary);
			result.leftButton = this.continueIcon;
			result.refresh();
			result.listener = this;
			if (FrameListener.commandCode == 4) {
				// Reaching 16, 32 or 41 adds the matching milestone text and switches to 5, so
				// continuing returns to the main menu.
				if (unlockedLevel == 16) {
					result.addText("|" + texts[0][12]);
					result.addText("|" + texts[0][13]);
					FrameListener.commandCode = 5;
				} else if (unlockedLevel == 32) {
					result.addText("|" + texts[0][14]);
					FrameListener.commandCode = 5;
				} else if (unlockedLevel == 41) {
					result.addText("|" + texts[0][15]);
					FrameListener.commandCode = 5;
				} else if (!GameScreen.demoMode || FrameListener.level != 2) {
					result.rightButton = this.menuIcon;
				}
			}

			this.resultPanel = result;
			setPanel(this.resultPanel);
		}

		GameScreen.keyCode = 0;
		// Starts the debounce window checked by continueIcon.
		lastInputTime = Platform.currentTimeMillis();
	}

	/**
	 * Shows the demo text, or the given text, with a link button when this language has a demo
	 * URL. exitAfter picks the link label, and pendingExit is then set so following the link also
	 * resets the platform.
	 */
	private void showDemoMessage(Element back, String text, boolean exitAfter) {
		String url = GameScreen.demoUrls[languageIndex];
		String message = text == null ? GameScreen.demoMessages[languageIndex] : text;
		if (url != null) {
			if (exitAfter) {
				linkButton = GameScreen.createSelector(75, messages);
			} else {
				linkButton = GameScreen.createSelector(72, messages);
			}

			pendingUrl = url;
			messagePanel = createMessagePanel(message, linkButton, back);
			pendingExit = true;
			setPanel(messagePanel);
			return;
		}

		setPanel(createMessagePanel(message, null, back));
	}

	/**
	 * Advances the splash sequence once per call and returns true when it is done. The first image
	 * shows for over 2 s, then the language image stays up until 2 s have passed and load flag
	 * 0x400 is set.
	 */
	protected final boolean setFlag(int step) {
		super.setFlag(step);

		int elapsed = (int) Platform.currentTimeMillis() - splashStart;
		switch (splashState) {
			case 0:
				splashState = 1;
				splashImage = Platform.loadImage("/br0");
				Platform.repaint();
				splashStart = (int) Platform.currentTimeMillis();
				return false;

			case 1:
				if (elapsed > 2000) {
					if (languageCodes != null && languageIndex >= 0 && languageIndex < languageCodes.length) {
						splashImage = null;

						String country = languageCodes[languageIndex].toLowerCase();
						if (country.equals("us")) {
							splashImage = Platform.loadImage("/splash_us");
						} else {
							splashImage = Platform.loadImage("/splash_eu");
						}
					}

					splashState = 2;
					stepCount = 0;
					Platform.repaint();
					splashStart = (int) Platform.currentTimeMillis();
				}
				return false;

			case 2:
				Platform.repaint();

				if (elapsed > 2000 && (loadedFlags & 0x400) != 0) {
					// Once ready, stepCount rises by 2 per call up to 20, so the gauge fills over
					// ten more calls before the splash ends.
					if (stepCount < 20) {
						stepCount += 2;
						return false;
					}
					splashImage = null;
					return true;
				}
				return false;

			default:
				return true;
		}
	}

	protected final Panel createStartPanel() {
		if (GameScreen.demoMode) {
			demoButton = new Element(4, getImage(7));

			Panel start = createConfirmPanel(demoButton, null, texts[0][11]);
			start.style |= 0x30000;
			start.rightButton = quitButton;
			return start;
		}

		return super.createStartPanel();
	}

	protected final void paintSplash() {
		if (splashImage == null) {
			return;
		}

		Painter painter = Platform.getPainter();
		painter.setClip(0, 0, screenWidth, screenHeight);

		switch (splashState) {
			case 1: {
				if (splashImage != null) {
					Painter logo;
					(logo = Platform.getPainter()).setColor(0x24469D);
					logo.setClip(0, 0, screenWidth, screenHeight);
					logo.fillRect(0, 0, screenWidth, screenHeight);
					logo.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);
				}
				return;
			}

			case 2: {
				if (splashImage != null) {
					painter.setColor(0);
					painter.fillRect(0, 0, screenWidth, screenHeight);
					painter.drawImage(splashImage, screenWidth / 2, 0, 17);
				}

				// Progress gauge at the bottom of the screen
				int barWidth;
				// The gauge is 80% of the screen width and fills in proportion to stepCount out of
				// 20. Example: width 240 gives barWidth 192, and stepCount 10 fills 96.
				int filled = Math.min(barWidth = 80 * screenWidth / 100, barWidth * stepCount / 20);

				int barX = screenWidth / 2;
				int barY = screenHeight - 4;

				Painter bar;
				(bar = Platform.getPainter()).setClip(0, 0, screenWidth, screenHeight);
				barX -= (barWidth + 2) / 2;
				barY -= 6;
				bar.setColor(0);
				bar.fillRect(barX - 1, barY - 1, barWidth + 2, 6);

				for (int row = 0; row < 4; row++) {
					if (filled > 1) {
						bar.setColor(gaugeColors[row]);
						bar.drawLine(barX, barY, barX + filled - 1, barY);
					}
					if (filled < barWidth) {
						bar.setColor(gaugeBackColors[row]);
						bar.drawLine(barX + filled, barY, barX + barWidth - 1, barY);
					}
					barY++;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Loads resource "i" + index, skips its first byte and reads a short size. A size of 0 leaves
	 * the slot unchanged, otherwise the image is decoded from the following bytes.
	 */
	public static void loadImageSlot(int slot, int index) {
		DataReader reader;
		(reader = Platform.openResourceReader(new StringBuffer().append("i").append(index).toString())).readByte();
		short size;
		if ((size = reader.readShort()) == 0) {
			return;
		}

		byte[] data = new byte[size];
		reader.readFully(data);
		setImage(slot, Platform.createImage(data, 0, data.length));
	}

	/**
	 * Draws a translucent box whose last 10 rows narrow by one more pixel each. Example: height 84
	 * gives a 74-row body, then rows at widths width - 1 down to width - 10.
	 */
	private static void drawShadow(Painter painter, int x, int y, int width, int height) {
		drawGradientBar(painter, x, y, width, height - 10);

		// The last rows shrink one pixel each for a slanted bottom edge
		int inset = 1;
		for (int row = y + height - 10; row < y + height; ++row) {
			drawGradientBar(painter, x, row, width - inset++, 1);
		}

	}

	private static void drawGradientBar(Painter painter, int x, int y, int width, int height) {
		// Translucent dark fill
		int color = 0xa0a | 10 << 16 | 150 << 24;
		int[] row = new int[width];
		for (int index = 0; index < row.length; ++index) {
			row[index] = color;
		}

		for (int line = 0; line < height; ++line) {
			painter.graphics.drawRGB(row, 0, width, x, y + line, width, 1, true);
		}

	}

	/**
	 * After switching panels, recomputes contentHeight as the summed item heights plus spacing,
	 * capped at the panel height, and resets the title x position and scroll offset.
	 */
	public final void setPanel(Panel panel) {
		super.setPanel(panel);
		this.textX = 12;
		if (this.currentPanel != null) {
			Panel shown;
			int height;
			if ((shown = this.currentPanel) == null) {
				height = 0;
			} else {
				int size = shown.items.size();
				int total = 0;

				for (int index = 0; index < size; ++index) {
					Element entry = (Element) shown.items.elementAt(index);
					total += entry.getHeight() + entry.spacing;
				}

				if (total >= shown.height) {
					total = shown.height;
				}
				height = total;
			}

			this.contentHeight = height;
			this.currentPanel.needsLayout = false;

		}
		this.scrollOffset = 0;
	}

}
