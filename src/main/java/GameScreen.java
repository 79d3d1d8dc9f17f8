/*
 * Runs the application's life cycle as a state machine that update() advances once per tick. State
 * 0 checks for a saved record and the language config. State 1 loads resources one step per tick,
 * state 2 runs menu panels, and state 3 hands frames and keys to a FrameListener sub screen.
 * paint() chooses what to draw from the separate mode field, which follows state but also has
 * splash (1), loading (4) and level-loading (5) values. Static fields hold the images, messages,
 * languages and config bytes shared with the rest of the program, and subclasses supply panels,
 * screen data, saved state and the game screen.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends HookListener {
	
	/**
	 * Shared image table, sized 20 by the constructor; slot 7 is the language menu's left button
	 * and slot 0x13 the demo overlay.
	 */
	public static Glyph[] images;
	/**
	 * Volume byte saved by createStartPanel just before it mutes sound; -1 until then.
	 */
	public static byte savedVolume = -1;
	public static int screenWidth, screenHeight;
	public static int keyCode;
	public static String[] messages;
	public static String[] languageCodes;
	/**
	 * Set by the constructor so static panel builders can register the screen as listener.
	 */
	public static GameScreen instance = null;
	/**
	 * Bitmask of finished loading steps, OR-ed by setFlag with each step's own bit.
	 */
	public static int loadedFlags = 0;
	/**
	 * Both stay -1 until readConfig runs; languageIndex picks the message file loadMessages opens.
	 */
	public static int languageCount = -1;
	public static int languageIndex = -1;
	/**
	 * Non-null from startGame until closeSubScreen; mode 3 routes keys and painting to it.
	 */
	public static FrameListener subScreen;
	/**
	 * Filled by readConfig through resolveUrl, so each may be null when the named application
	 * property is absent.
	 */
	public static String portalUrl, disneyUrl;
	public static boolean demoMode;
	/**
	 * One slot per usable language, indexed like languageCodes; keys not found in the config leave
	 * null.
	 */
	public static String[] demoUrls, demoMessages;
	
	/**
	 * Current loading step in state 1, usually the same bit that setFlag records when the step
	 * finishes.
	 */
	private int step = 1;
	/**
	 * Sub-step of loadImages, reset to 0 when loading step 8 begins.
	 */
	private int subState = -1;
	private boolean initialized = false;
	/**
	 * 0 first check, 1 loading, 2 panels, 3 sub screen.
	 */
	protected int state = 0;
	/**
	 * Digits of a code being typed, four bits per digit, and how many have been typed.
	 */
	private int keyBuffer, keyCount;
	/**
	 * Flipped by the code 1,1,1 (each digit is stored as key - 1, so the buffer stays 0); while
	 * set, code digits are not passed on as keys.
	 */
	private boolean toggled = false;
	private boolean awaitingCode = false;
	/**
	 * Consumed once by update in state 2 or 3, which then calls enterCode.
	 */
	private boolean pendingKeyAction;
	protected Panel currentPanel;
	protected static int mode = 0;
	protected Panel mainPanel;
	protected Panel inGamePanel;
	/**
	 * Set by pause and resume; update holds states 2 and 3 until both are set, then clears both.
	 */
	private boolean resumeRequested, pauseRequested;
	/**
	 * True when record 0 could not be read at start; decides whether saved state is loaded and a
	 * record written.
	 */
	private static boolean dataMissing;
	
	static int stepCount;
	
	/**
	 * Per-slot counts filled by GlyphLoader; loadImages reads them as how many slots one entry
	 * covers.
	 */
	private static byte[] imageFlags;
	private static Glyph[] auxImages;
	private static byte[] auxImageFlags;
	/**
	 * Kept open across ticks while loadImages walks the "/l" resource one piece per call.
	 */
	private DataReader resourceStream;
	private int resourceCount, resourceIndex;
	
	// param and mrc url
	private static String mrcUrl;
	/**
	 * Set in loading step 1 only when the EnableMRC property is "ON" and readConfig found an
	 * mrcURL.
	 */
	private static boolean mrcEnabled = false;
	
	/**
	 * Index 1 is the sound volume, where 0 stops playback; resetFlags sets 5 and 6 to 1 and 1 to 0
	 * at start.
	 */
	protected static byte[] configBytes = new byte[] { 1, 0, 0, 0, 0, 1, 0 };
	
	/**
	 * Registers this screen as the shared instance and allocates a fresh 20-slot image table,
	 * replacing any earlier one.
	 */
	public GameScreen() {
		GameScreen.instance = this;
		
		images = new Glyph[20];
		imageFlags = new byte[20];
	}
	
	/**
	 * Only records the request; update then stops in states 2 and 3 until resume is called. An
	 * open sub screen also has its input reset.
	 */
	public final void pause() {
		pauseRequested = true;
		
		if(GameScreen.subScreen != null) {
			FrameListener.resetInput();
		}
	}
	
	public final void resume() {
		resumeRequested = true;
	}
	
	/**
	 * Filters a key before storing it in keyCode for the next update tick. Before initialization,
	 * keys are dropped in states 0 and 1. Key 12 starts code entry, digit keys 1 to 10 fill
	 * keyBuffer, and key 11 ends it. In mode 3 keys go straight to the sub screen.
	 */
	public final void keyPressed(int key) {
		if(!initialized) {
			keyCode = 0;
			
			if(state == 0 || state == 1) {
				keyCode = 0;
				return;
			}
		}
		
		// Key 13 stays 13 only on the main panel; on any other panel it becomes 15.
		if(key == 13) {
			if(currentPanel != mainPanel) {
				key = 15;
			}
		}
		
		if(awaitingCode) {
			if(key == 11) {
				// Only three digits packing to 0 flip the toggle; other codes are queued for
				// enterCode only while toggled.
				if(keyBuffer == 0 && keyCount == 0x03) {
					toggled = !toggled;
				} else {
					// Any other completed code is handed to enterCode on the next tick in state 2
					// or 3, but only while the toggle is set.
					pendingKeyAction = toggled;
				}
				
				awaitingCode = false;
				return;
			}
			
			// at most four digits, each in 1..10
			if(keyCount == 0x04 || key < 0x01 || key > 0x0A) {
				// A fifth digit or a key outside 1..10 abandons entry, and that key is dropped.
				awaitingCode = false;
				return;
			}
			
			// each digit is packed as a 4-bit value
			keyBuffer = (keyBuffer << 0x04) | (key - 0x01);
			// Example: keys 2 then 5 give (1 << 4) | 4 = 0x14 with keyCount 2.
			keyCount++;
			
			// While toggled, digits are swallowed; otherwise the same key also continues as an
			// ordinary key below.
			if(toggled) {
				return;
			}
		} else {
			// Key 12 never reaches keyCode; it opens code entry only when toggled or when the
			// current panel has style bit 0x4000.
			if(key == 12) {
				if(toggled || currentPanel != null && (currentPanel.style & 0x4000) != 0) {
					keyBuffer = 0;
					keyCount = 0;
					awaitingCode = true;
				}
				
				return;
			}
		}
		
		// In mode 3 keyCode is bypassed, so update's panel handling never sees these keys.
		if(mode == 3) {
			subScreen.pressKey(key);
			return;
		}
		
		keyCode = key;
	}
	
	public final void keyReleased(int key) {
		// Releases matter only to the sub screen; panels work from presses alone.
		if(mode == 3) {
			subScreen.releaseKey(key);
		}
	}
	
	/**
	 * One tick of the state machine; most states do one piece of work and return, so each step
	 * spreads over several calls.
	 */
	public final void update() {
		if(state == 0) {
			// A missing record 0 marks a first run.
			dataMissing = Platform.readRecordBytes(0) == null;
			resetFlags();
			
			// On a first run where readConfig chose a language from the locale and more than one
			// is usable, the language menu is shown first. Otherwise loading starts at step 2,
			// which reads saved state and config before the license check in step 1.
			if(dataMissing && readConfig()) {
				setPanel(createMainMenu());
				state = 2;
				mode = 2;
				step = 1;
				return;
			}
			
			state = 1;
			mode = 1;
			step = 2;
			return;
		}
		
		if(state == 1) {
			GameScreen self = this;
			
			switch(step) {
			case 1:
				// Starts true so the loading continues when the license check is not enabled.
				boolean mrcOk = true;
				
				{
					mrcEnabled = "ON".equals(Platform.getAppProperty2("EnableMRC")) && mrcUrl != null;
					String temp2;
					if(mrcEnabled) {
						mrcOk = false;
						
						// The device id from the CarrierDeviceId property is appended as the subNo
						// parameter.
						String mrcUrlFinal = mrcUrl + "&subNo=" + Platform.getAppProperty2("CarrierDeviceId");
						DataReader reader = Platform.openDataReader(mrcUrlFinal);
						
						if(reader != null) {
							byte[] buffer = new byte[10];
							int offset = 0;
							
							// Reads at most 10 bytes and stops at end of stream (-1); the
							// condition reads before it tests offset, so an eleventh byte is read
							// but not stored.
							for(int value = 0; (value = reader.readByte()) != -1 && offset < 10; offset++) {
								buffer[offset] = (byte)value;
							}
							
							temp2 = new String(buffer, 0, offset);
							
							// Only a reply of "valid", ignoring surrounding whitespace, passes;
							// the reply is shown either way.
							if(temp2.trim().equals("valid")) {
								mrcOk = true;
							}
							
							if(reader != null) {
								reader.close();
							}
							
							Platform.showError("License: " + temp2);
						} else {
							Platform.showError("License: connection failed");
						}
						
						// On failure step stays 1 and Platform.resetState is called.
						if(!mrcOk) {
							Platform.resetState();
						}
					}
				}
				
				// Success moves to image loading with its sub-step reset.
				if(mrcOk) {
					self.setFlag(1);
					step = 8;
					subState = 0;
				}
				break;
			case 2:
				if(!dataMissing) {
					int size = 0;
					// The record is read again; if it is gone, loadState receives a null stream.
					byte[] saveData = Platform.readRecordBytes(0);
					ByteStream stream = null;
					
					if(saveData != null) {
						stream = new ByteStream();
						stream.setBuffer(saveData, 0, saveData.length);
					}
					
					self.loadState(0, stream);
					readConfig();
				}
				
				step = 1;
				break;
			case 8:
				// Step 8 repeats each tick until loadImages reports its last sub-step, and flag 8
				// and stepCount are updated on every one of those ticks.
				if(self.loadImages()) {
					step = 0x10;
				}
				
				self.setFlag(0x08);
				break;
			case 0x10:
				GameScreen.loadSprites();
				self.setFlag(0x10);
				step = 0x20;
				break;
			case 0x20:
				GameScreen.loadFont();
				self.setFlag(0x20);
				step = 0x40;
				break;
			case 0x40:
				self.loadMessages();
				self.setFlag(0x40);
				step = 0x80;
				break;
			case 0x80:
				// Runs once; its return value does not hold the step.
				self.isLoadComplete();
				step = 0x100;
				self.setFlag(0x80);
				break;
			case 0x100:
				self.mainPanel = self.createMainPanel();
				self.setFlag(0x100);
				step = 0x200;
				break;
			case 0x200:
				// The record is written only on a first run, so later starts find it and take the
				// saved-state path.
				if(dataMissing) {
					self.saveRecord(0);
				}
				
				step = 0x400;
				break;
			case 0x400:
				// setFlag returns true in this class, so the wait-and-retry branch runs only when
				// an override returns false. The start panel is shown, initialized lets keys
				// through, and keyCode is cleared to drop any key stored before.
				if(self.setFlag(0x400)) {
					setPanel(self.createStartPanel());
					self.initialized = true;
					state = 2;
					mode = 2;
					keyCode = 0;
				} else {
					Platform.sleep(0xC8);
				}
				break;
			}
			return;
		}
		
		if(state == 2) {
			// After a pause, nothing runs until a matching resume arrives; music restarts only
			// when no sub screen is open.
			if(pauseRequested) {
				if(resumeRequested == false) {
					return;
				} else {
					keyCode = 0;
					pauseRequested = false;
					resumeRequested = false;
					
					if(subScreen == null) {
						SoundManager.play(0);
					}
				}
			}
			
			// A completed code from keyPressed is handed over here once, before the key of this
			// tick.
			if(pendingKeyAction) {
				pendingKeyAction = false;
				enterCode(keyBuffer, keyCount);
			}
			
			// Reading then clearing keyCode makes each press handled once.
			int selected = keyCode;
			keyCode = 0;
			
			// onPanelKey may leave state 2, for example by starting the game, in which case the
			// frame is not drawn here.
			if(selected != 0) {
				onPanelKey(currentPanel, selected);
				
				if(state != 2) {
					return;
				}
			}
			
			int time2 = (int)Platform.currentTimeMillis();
			Platform.repaint();
			int time3 = (int)Platform.currentTimeMillis();
			// Example: if repaint took 30 ms, delay is 71 - 30 = 41 and is slept; if it took 65
			// ms, delay is 6, which is not over 10, so no sleep happens.
			int delay = 0x47 - ((int)time3 - (int)time2);
			
			// keep a steady frame time
			if(delay > 0xA) {
				delay = Math.min(0x64, delay);
				Platform.sleep(delay);
			}
			return;
		}
		
		if(state == 3) {
			boolean pending = false;
			
			if(pauseRequested) {
				if(resumeRequested == false) {
					return;
				}
				
				pending = true;
				pauseRequested = false;
				resumeRequested = false;
			}
			
			// A set FrameListener.paused or a resume brings back inGamePanel; music is stopped
			// only when the cause was paused.
			if(FrameListener.paused || pending) {
				if(FrameListener.paused) {
					FrameListener.resetInput();
				}
				
				state = 2;
				// The in-game panel is refreshed before being shown again.
				inGamePanel.refresh();
				setPanel(inGamePanel);
				
				if(!pending) {
					SoundManager.stop();
				}
				return;
			}
			
			if(pendingKeyAction) {
				pendingKeyAction = false;
				enterCode(keyBuffer, keyCount);
			}
			
			// A true result from updateFrame ends the sub screen and returns to state 2.
			if(!subScreen.updateFrame()) {
				return;
			}
			
			closeSubScreen();
		}
	}
	
	/**
	 * Start-up config defaults; setting index 1 to 0 also stops sound through setConfig.
	 */
	protected void resetFlags() {
		setConfig(5, 1);
		setConfig(6, 1);
		setConfig(1, 0);
	}
	
	protected void paintSplash() {}
	
	/**
	 * Records a finished step in loadedFlags and counts the call; loading step 0x400 waits on a
	 * false result from overrides.
	 */
	protected boolean setFlag(int flag) {
		loadedFlags |= flag;
		stepCount++;
		return true;
	}
	
	protected static void loadFont() {
		// The font is read and replaced only when updateFontForLanguage reports true.
		if(!TextFont.updateFontForLanguage()) {
			return;
		}
		
		DataReader reader = Platform.openResourceReader(TextFont.fontPath);
		TextFont.load(reader);
		reader.close();
		
		return;
	}
	
	/**
	 * The language steps of loading again: the font, then the messages.
	 */
	protected final void reloadLanguage() {
		loadFont();
		loadMessages();
	}
	
	/**
	 * Reads "/lang": first a list of language codes, then UTF key/value pairs until the reader
	 * fails. Fills languageCodes, the URLs and demo settings, and chooses languageIndex. Returns
	 * true only when it had to choose the language itself and more than one is usable, which tells
	 * update to show the language menu. Without the resource there are no languages and the result
	 * is false.
	 */
	private static boolean readConfig() {
		boolean result = false;
		
		result = true;
		DataReader reader = Platform.openResourceReader("/lang");
		
		if(reader == null) {
			languageCount = 0;
			languageCodes = null;
			return false;
		}
		
		languageCodes = GlyphLoader.readStrings(reader);
		
		// keep only the languages that have a message file
		languageCount = 0;
		// Compacts in place. Example: codes {en, fr, de} with no file for fr: en stays at 0, fr's
		// slot is set to null, de moves to 1, and languageCount is 2. The array keeps length 3, so
		// entries past languageCount are not meaningful.
		for(int i = 0; i < languageCodes.length; i++) {
			DataReader langReader = Platform.openResourceReader("/l18n__".concat(languageCodes[i]));
			
			if(langReader == null) {
				languageCodes[i] = null;
			} else {
				languageCodes[GameScreen.languageCount] = languageCodes[i];
				langReader.close();
				GameScreen.languageCount++;
			}
		}
		
		// Setup config properties.
		demoUrls = new String[languageCount];
		demoMessages = new String[languageCount];
		
		// Loops until a read fails at the end of the data; the "demo" key has no value after it.
		while(!reader.isFailed()) {
			String key = reader.readUTF();
			
			if("demo".equals(key)) {
				demoMode = true;
			} else {
				String value = reader.readUTF();
				int keyLength = key.length();
				
				if("portalURL".equals(key)) {
					portalUrl = resolveUrl(value);
				}
				
				if("disneyURL".equals(key)) {
					disneyUrl = resolveUrl(value);
				}
				
				if("mrcURL".equals(key)) {
					mrcUrl = resolveUrl(value);
				}
				
				if("bonusURL".equals(key)) {
					resolveUrl(value);
				}
				
				if("communityURL".equals(key)) {
					resolveUrl(value);
				}
				
				// Example: "demoURL__fr" has length 11 = 2 + 9, and its last two characters are
				// compared with each language code.
				if(key.startsWith("demoURL__") && keyLength == 2 + "demoURL__".length()) {
					for(int j = 0; j < languageCount; j++) {
						if(key.startsWith(languageCodes[j], keyLength - 2)) {
							demoUrls[j] = resolveUrl(value);
						}
					}
				}
				
				if(key.startsWith("demoMsg__") && keyLength == 2 + "demoMsg__".length()) {
					for(int j = 0; j < languageCount; j++) {
						if(key.startsWith(languageCodes[j], keyLength - 2)) {
							demoMessages[j] = value;
						}
					}
				}
			}
		}
		
		reader.close();
		String property;
		property = Platform.getAppProperty2("DemoMode");
		
		// A non-empty DemoMode property overrides the "demo" key: "ON" enables demo mode and any
		// other value disables it.
		if(property != null && property.length() > 0) {
			demoMode = property.equals("ON");
		}
		
		// An index already in range is kept, and the result is false.
		if(languageIndex >= 0 && languageIndex < languageCount) {
			result = false;
		} else {
			property = Platform.getLocale();
			result = false;
			
			if(property == null) {
				languageIndex = 0;
			} else {
				// Example: locale "fr-FR" with codes {en, fr} stops at 1; a null or unmatched
				// locale falls back to 0.
				for(languageIndex = 0; languageIndex < languageCount && !property.startsWith(languageCodes[languageIndex]); ++languageIndex) {
				}
				
				if(languageIndex >= languageCount) {
					languageIndex = 0;
				}
			}
			
			if(languageCount > 1) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Does one piece of the "/l" resource per call across ticks: the count byte, then one glyph
	 * entry per call, then sound data, then screen data. Returns true only after the last piece,
	 * when the stream is closed.
	 */
	private boolean loadImages() {
		switch(subState) {
		case 0:
			resourceStream = Platform.openResourceReader("/l");
			resourceCount = resourceStream.readByte() & 0xFF;
			resourceIndex = 0;
			subState = 1;
			
			return false;
		case 1:
			if(resourceIndex < resourceCount) {
				GlyphLoader.loadGlyph(resourceStream, images, imageFlags, resourceIndex, -1);
				// Example: an entry whose count is 3 advances resourceIndex by 3 and makes two
				// more loadGlyph calls into slot 0.
				int count = imageFlags[resourceIndex];
				
				// Math.max keeps the index moving when the count is 0 or negative.
				resourceIndex += Math.max(1, count);
				
				for(; count > 1; count--) {
					GlyphLoader.loadGlyph(resourceStream, images, imageFlags, 0, -1);
				}
			} else {
				subState = 2;
			}
			
			return false;
		case 2:
			SoundManager.load(resourceStream);
			subState = 3;
			
			return false; 
		case 3:
			readScreenData(resourceStream);
			resourceStream.close();
			return true;
		}
		
		return false;
	}
	
	protected abstract void readScreenData(DataReader reader);
	
	protected abstract boolean isLoadComplete();
	
	/**
	 * Reads "/spr": tile count and tiles, then sprite count and each sprite in order. Sprites
	 * without sequences after the first such one are replaced by that first instance, so several
	 * slots of Sprite.sprites can hold one object whose id is the first one's.
	 */
	private static void loadSprites() {
		DataReader reader = Platform.openResourceReader("/spr");
		short tileCount = reader.readShort();
		Sprite.initTiles(tileCount);
		Sprite.loadTiles(reader);
		
		short spriteCount = reader.readShort();
		Sprite.initSprites(spriteCount);
		Sprite firstSprite = null;
		
		for(int i = 0; i < spriteCount; i++) {
			Sprite sprite = new Sprite();
			sprite.id = i;
			sprite.load(reader);
			
			// sprites without sequences share the first such instance
			if(sprite.getSequenceCount() == 0) {
				if(firstSprite == null) {
					firstSprite = sprite;
				} else {
					sprite = firstSprite;
				}
			}
			
			Sprite.sprites[i] = sprite;
		}
		
		reader.close();
	}
	
	/**
	 * Clears the panel and sets mode 5 so the repaint shows level loading, stops sound, releases
	 * menu slots and collects garbage before creating the game screen. State and mode become 3
	 * only after the screen exists. createScreen returns null here, so startGame needs a subclass
	 * override that returns a screen, because initInput is called on the result.
	 */
	protected final void startGame() {
		setPanel(null);
		mode = 5;
		Platform.repaint();
		SoundManager.stop();
		MenuGameCanvas.clearMenuSlots();
		MenuGameCanvas.releaseMenuSlots();
		System.gc();
		GameScreen.subScreen = createScreen();
		FrameListener.clearCommand();
		GameScreen.subScreen.initInput();
		state = 3;
		mode = 3;
	}
	
	protected FrameListener createScreen() {
		return null;
	}
	
	/**
	 * Returns to panels: sound stops, the sub screen is disposed and cleared, and track 0 plays
	 * again. No panel is chosen here.
	 */
	protected void closeSubScreen() {
		SoundManager.stop();
		state = 2;
		mode = 2;
		subScreen.dispose();
		GameScreen.subScreen = null;
		SoundManager.play(0);
	}
	
	/**
	 * Resumes the existing sub screen without creating one, so subScreen must already be set.
	 */
	protected final void enterSubScreen() {
		setPanel(null);
		subScreen.initInput();
		state = 3;
		mode = 3;
	}
	
	public final void paint() {
		Painter painter = Platform.getPainter();
		// Undoes any leftover translation so each mode draws from the screen origin.
		painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
		
		switch(mode) {
		case 1:
			// Splash mode reads the screen size on every frame.
			screenWidth = Platform.getScreenWidth();
			screenHeight = Platform.getScreenHeight();
			paintSplash();
			drawOverlay(painter);
			break;
		case 2:
			paintPanel(currentPanel);
			drawOverlay(painter);
			break;
		case 3:
			GameScreen.subScreen.paintFrame();
			break;
		case 4:
			paintLoading();
			drawOverlay(painter);
			break;
		case 5:
			paintLevelLoading(painter);
			drawOverlay(painter);
			break;
		}
	}
	
	private void drawOverlay(Painter painter) {
		// The overlay is image 0x13, drawn only in demo mode once loading is complete, or once
		// loading is past step 0x10 and the slot holds an image.
		if(demoMode && (initialized || step > 0x10 && painter != null && images != null && images.length > 0x13 && images[0x13] != null)) {
			painter.drawImage(images[0x13], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Passing the current panel does nothing and null clears it. A new panel switches mode 3 back
	 * to 2 without changing state and has its labels updated.
	 */
	public void setPanel(Panel panel) {
		if(currentPanel == panel) {
			return;
		}
		
		currentPanel = null;
		
		if(panel != null) {
			currentPanel = panel;
			
			if(mode == 3) {
				mode = 2;
			}
			
			currentPanel.updateLabels();
		}
	}
	
	public static Panel createFullPanel() {
		// Leaves 12 pixels on each side and starts 90 pixels down; the listener is the shared
		// instance.
		int height = GlyphLoader.computeY(90, 25);
		
		Panel panel = new Panel(GameScreen.screenWidth - 0x18, height);
		panel.offsetX = 0x0C;
		panel.offsetY = 90;
		panel.visibleCount = panel.maxY;
		panel.rowHeight = 20;
		panel.style = Panel.STYLE_SCROLLABLE;
		panel.listener = GameScreen.instance;
		
		return panel;
	}
	
	public static Element createSelector(int text, String[] array) {
		Element button = new Element(0, text);
		button.normalFont = 2;
		button.selectedFont = 1;
		button.labels = array;
		return button;
	}
	
	public static Element createLabel(String[] array) {
		Element button = new Element(0, array[0]);
		button.normalFont = 2;
		button.selectedFont = 1;
		button.multiLine = true;
		button.lines = array;
		return button;
	}
	
	public static Element createLabel(String text) {
		Element button = new Element(0, text);
		button.normalFont = 2;
		button.selectedFont = 1;
		return button;
	}
	
	public static Element createPanelItem(int text, Panel target) {
		// Type 3 element whose value is the target panel; confirm panels use text 10 and popups
		// text 5.
		Element button = new Element(3, text);
		button.value = target;
		return button;
	}
	
	protected final Panel createMessagePanel(String title, Element left, Element right) {
		int height = GlyphLoader.computeY(90, 30);
		Panel panel = new Panel(GameScreen.screenWidth - 32, height);
		panel.style |= 0x11;
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so offsetX is the panel's horizontal
		// center.
		panel.offsetX = GameScreen.screenWidth >> 1;
		panel.anchor = 17;
		panel.offsetY = 90;
		panel.rowHeight = 17;
		panel.addText(title);
		panel.leftButton = left;
		panel.rightButton = right;
		panel.refresh();
		panel.listener = this;
		return panel;
	}
	
	protected final Panel createConfirmPanel(Element left, Panel target, String title) {
		Element panelItem = null;
		
		if(target != null) {
			panelItem = GameScreen.createPanelItem(10, target);
		}
		
		Panel dialog = createMessagePanel(title, left, panelItem);
		return dialog;
	}
	
	protected final Panel createPopup(Element left, Panel target, String title) {
		Element panelItem = null;
		
		if(target != null) {
			panelItem = GameScreen.createPanelItem(5, target);
		}
		
		Panel dialog = createMessagePanel(title, left, panelItem);
		return dialog;
	}
	
	public static final int getImageWidth(int index) {
		// The slot must already hold a loaded glyph.
		return images[index].image.getWidth();
	}
	
	public static final int getImageHeight(int index) {
		return images[index].image.getHeight();
	}
	
	public static final Glyph getImage(int index) {
		return images[index];
	}
	
	public static final void setImage(int index, Glyph image) {
		images[index] = image;
	}
	
	protected static Panel createListPanel() {
		int height = GlyphLoader.computeY(40, 30);
		Panel resultPanel = new Panel(GameScreen.screenWidth - 20, height);
		resultPanel.style = 0x100 | 8;
		resultPanel.rowHeight = 20;
		resultPanel.offsetX = 10;
		resultPanel.offsetY = 40;
		return resultPanel;
	}
	
	protected Panel createMainMenu() {
		// Builds the language chooser: one element per usable language, showing the "/lp__" image
		// for that code when it loads, otherwise the code text.
		GameScreen.screenWidth = Platform.getScreenWidth();
		GameScreen.screenHeight = Platform.getScreenHeight();
		int panelHeight = GameScreen.screenHeight - 40 - 25;
		
		MenuGameCanvas.footerHeight = 18;
		
		Panel panel = new Panel(screenWidth - 32, panelHeight);
		panel.style |= 0xA20;
		panel.style |= 0x30000;
		panel.rowHeight = 20;
		panel.offsetX = screenWidth / 8;
		panel.offsetY = 40;
		int maxHeight = 0;
		int i = 0;
		
		while(i < languageCount) {
			Element button;
			Glyph image = Platform.loadImage("/lp__".concat(languageCodes[i]));
			
			if(image != null) {
				maxHeight = Math.max(maxHeight, image.image.getHeight());
				button = panel.addItem(new Element(0, image));
			} else {
				button = panel.addItem(new Element(0, languageCodes[i]));
			}
			
			// align holds the language index i so the handler can map the chosen element back to a
			// language.
			button.align = (byte)i;
			i++;
		}
		
		MenuGameCanvas.loadImageSlot(7, 1);
		MenuGameCanvas.loadImageSlot(0, 2);
		
		panel.leftButton = new Element(4, images[7]);
		panel.listener = this;
		panel.refresh();
		
		return panel;
	}
	
	protected void paintPanel(Panel panel) {
		if(panel == null) {
			return;
		}
		
		// A negative visibleCount means the layout has not been computed yet.
		if(panel.visibleCount < 0) {
			panel.visibleCount = panel.maxY;
			panel.refresh();
		}
		
		paintBackground(panel);
		
		Painter painter = Platform.getPainter();
		painter.setClip(0, 0, screenWidth, screenHeight);
		panel.paint(painter);
		painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
	}
	
	protected void paintBackground(Panel panel) {}
	
	public void drawScrollArrows(boolean visible, boolean moveUp, boolean moveDown, boolean isMain) {
	}
	
	/**
	 * Serializes state into a 1024-byte buffer and writes only the bytes saveState produced, taken
	 * from the stream position.
	 */
	public final void saveRecord(int slot) {
		ByteStream stream = new ByteStream();
		byte[] buffer = new byte[1024];
		stream.setBuffer(buffer, 0, buffer.length);
		
		saveState(0, stream);
		
		Platform.writeRecord(0, buffer, stream.getPosition());
	}
	
	protected void loadState(int slot, ByteStream stream) {}
	
	protected void saveState(int slot, ByteStream stream) {}
	
	/**
	 * Opens the message file for languageIndex, or "/l18n" when no language list exists. Layout: a
	 * short, the glyph count and glyphs, a short, the strings, a short, then a section read by
	 * onMessagesLoaded. auxImages is sized by the first file's count and reused later.
	 */
	protected final void loadMessages() {
		String url = "/l18n";
		
		if(languageCodes != null) {
			url = "/l18n__".concat(languageCodes[languageIndex]);
		}
		
		DataReader reader = Platform.openResourceReader(url);
		reader.readShort();
		int count = reader.readUnsignedShort();
		
		if(auxImages == null) {
			auxImages = new Glyph[count];
			auxImageFlags = new byte[count];
		}
		
		for(int i = 0; i < count; i++) {
			auxImages[i] = null;
			auxImageFlags[i] = 0;
		}
		
		GlyphLoader.loadGlyphs(reader, auxImages, auxImageFlags, count);
		
		reader.readShort();
		messages = readStringArray(messages, reader);
		// Messages 0x3C to 0x3F are built after reading, so the loaded list needs at least 64
		// entries; 0x3C joins 0x39 and 0x3A with " / ".
		messages[0x3C] = messages[0x39] + " / " + messages[0x3A];
		messages[0x3D] = "//";
		messages[0x3E] = "////";
		messages[0x3F] = "//////";
		
		reader.readShort();
		onMessagesLoaded(reader);
		onLoaded();
		
		reader.close();
		
		// The open panel is relabeled in the new language.
		if(currentPanel != null) {
			currentPanel.updateLabels();
		}
	}
	
	protected void onMessagesLoaded(DataReader reader) {}
	
	protected void onLoaded() {}
	
	/**
	 * The first call keeps the read array; later calls copy into the existing one in place, so a
	 * new list must not be longer than the first.
	 */
	public static String[] readStringArray(String[] existing, DataReader reader) {
		String[] temp1 = GlyphLoader.readStrings(reader);
		
		if(existing == null) {
			existing = temp1;
		} else {
			new StringBuffer().append("illegal messages: old=").append(existing.length).append(" new=").append(temp1.length).toString();
			
			for(int i = 0; i < temp1.length; i++) {
				existing[i] = temp1[i];
			}
		}
		
		return existing;
	}
	
	protected void onPanelKey(Panel panel, int key) {
		if(panel == null) {
			return;
		}
		
		panel.handleKey(key);
	}
	
	/**
	 * Draws one frame in mode 4 so paintLoading paints it, then restores the previous mode.
	 */
	protected static void refreshDisplay() {
		int cachedMode = mode;
		mode = 4;
		Platform.repaint();
		mode = cachedMode;
	}
	
	protected void paintLoading() {}
	
	protected void paintLevelLoading(Painter p) {}
	
	protected boolean enterCode(int keyBuffer, int keyCount) {
		return true;
	}
	
	protected Panel createStartPanel() {
		// Saves the volume and mutes, then builds a confirm panel titled messages[37] whose two
		// items both lead to the main panel, using texts 9 and 10.
		Panel panel = null;
		
		Panel psPointer = mainPanel;
		String sPointer = messages[37];
		savedVolume = configBytes[1];
		setConfig(1, 0);
		Element panelItem = GameScreen.createPanelItem(9, psPointer);
		panelItem.align = (byte)0x01;
		panel = createConfirmPanel(panelItem, psPointer, sPointer);
		panel.style |= 0x1000;
		
		return panel;
	}
	
	protected abstract Panel createMainPanel();
	
	protected abstract void onItemSelected(Element element, Panel panel);
	
	protected void paintItem(Panel panel, Element element, int key) {}
	
	protected final void openUrl(String url) {
		// After the platform request, the menu returns to the main panel.
		Platform.platformRequest(url);
		setPanel(mainPanel);
	}
	
	// "jad:" values name an application property, optionally followed by "|prefix"
	private static String resolveUrl(String input_str) {
		if(!input_str.startsWith("jad:")) {
			return input_str;
		}
		
		String url = input_str.substring("jad:".length());
		int index = url.lastIndexOf('|');
		
		// Example: "jad:Foo|p?a=1" with property Foo = "a b" gives "p?a=1&url=a+b"; if the result
		// is over 128 characters, the bare value is returned instead. A blank prefix after the bar
		// falls to the last line.
		if(index != -1 && url.substring(index + 1).trim().length() != 0) {
			String propertyName = url.substring(0, index);
			String prefix = url.substring(index + 1);
			String value = Platform.getAppProperty2(propertyName);
			
			if(value == null) {
				return null;
			}
			
			String combined = prefix + "&url=" + urlEncode(value);
			if(combined.length() > 128) {
				return value;
			}
			
			return combined;
		}
		
		// Without a bar, the whole remainder is the property name.
		return Platform.getAppProperty2(index == -1 ? url : url.substring(0, index));
	}
	
	/**
	 * Spaces become '+', letters, digits, '-', '_' and '.' are kept, and any other character
	 * becomes '%' followed by GlyphLoader.toHex of its code.
	 */
	private static String urlEncode(String url) {
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			
			if(ch == 32) {
				buffer.append("+");
			} else if(ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) {
				buffer.append(ch);
			} else if(ch == '-' || ch == '_' || ch == '.') {
				buffer.append(ch);
			} else {
				buffer.append("%");
				buffer.append(GlyphLoader.toHex(ch, 16));
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Stores a config byte; index 1 is the volume, where 0 stops sound and any other value sets
	 * the volume.
	 */
	public static void setConfig(int index, int value) {
		byte oldValue = configBytes[index];
		configBytes[index] = (byte)value;
		
		if(index == 1) {
			if(value == 0) {
				SoundManager.stop();
			} else {
				SoundManager.setVolume(value);
				
				// Track 0 restarts only when the volume rises from 0 and no sub screen is open.
				if(subScreen == null && oldValue == 0) {
					SoundManager.play(0);
				}
			}
		}
	}
	
	public static final byte getConfigByte(int index) {
		return configBytes[index];
	}
}
