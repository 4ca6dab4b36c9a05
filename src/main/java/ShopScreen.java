/*
 * A singleton that runs four menu screens: a four-entry unlock list for three content groups, a
 * three-entry in-game shop, a list of saved Contract records, and a two-entry video list. Each
 * screen is set up by its init methods and then driven once per tick by an update method and a
 * draw method. The update methods read key masks through GameScreen.isPressed and move a
 * per-screen state byte. Purchases show a note, enter state 5 and call network.applyLevel with an
 * item id and a price; the public buy*, finish* and fail* methods later move the state to 2 or 3
 * and apply the reward to SaveData or the player. Every list draw shares the same corner sprites
 * and gradient bars.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopScreen {

	/**
	 * Private, so the only instance is the one that getInstance builds.
	 */
	private ShopScreen() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards. The init
	 * methods still have to be called on it before any screen draws.
	 */
	public static ShopScreen getInstance() {
		if (instance == null) {
			instance = new ShopScreen();
		}

		return instance;
	}

	/**
	 * Builds the four selection-frame corners from the same image and sprite data. They differ
	 * only by flip code: top-left keeps the default, and the others get 2, 1 and 3. This must run
	 * before any list is drawn, because every draw* path ends in drawSlotBorders.
	 */
	public void initButtons(Image srcImage, SpriteDataReader spriteData) {
		cornerTopLeft = new TileMapRenderer(srcImage, spriteData);
		cornerTopRight = new TileMapRenderer(srcImage, spriteData);
		cornerTopRight.setTileFlip(2);
		cornerBottomLeft = new TileMapRenderer(srcImage, spriteData);
		cornerBottomLeft.setTileFlip(1);
		cornerBottomRight = new TileMapRenderer(srcImage, spriteData);
		cornerBottomRight.setTileFlip(3);
	}

	/**
	 * Builds the two bars used by drawSlot. The top bar has 13 steps, both ends white (16777215 is
	 * 0xFFFFFF), shaded from alphaOf(50) to alphaOf(0). The bottom bar has 8 steps running from
	 * 460806 to 4145215. The locals size, first and second are reused for the second bar.
	 */
	public void initPanels() {
		int size = 13;
		int first = ColorUtil.alphaOf(50);
		int second = ColorUtil.alphaOf(0);
		slotTopBar = new GradientPalette(size, true);
		slotTopBar.gradientAll(16777215, 16777215);
		slotTopBar.shadeAll(first, second);
		size = 8;
		first = 460806;
		second = 4145215;
		slotBottomBar = new GradientPalette(size, false);
		slotBottomBar.gradientAll(first, second);
	}

	/**
	 * Creates one renderer per unlock entry, indexed like unlockCursor's four entries and like
	 * SLOT_FRAMES. It returns before allocating anything when GameCanvas2.isTampered2() is true.
	 */
	public void initSlots(Image srcImage, SpriteDataReader spriteData) {
		if (GameCanvas2.isTampered2()) {
			return;
		}
		unlockIcons = new TileMapRenderer[4];
		unlockIcons[0] = new TileMapRenderer(srcImage, spriteData);
		unlockIcons[1] = new TileMapRenderer(srcImage, spriteData);
		unlockIcons[2] = new TileMapRenderer(srcImage, spriteData);
		unlockIcons[3] = new TileMapRenderer(srcImage, spriteData);
	}

	public void initMenuCursor() {
		// Four entries, one for each unlock option that updateMenu dispatches on (0 to 3).
		unlockCursor = new ListCursor(4, 3);
	}

	private void setState(byte state) {
		unlockState = state;
	}

	/**
	 * syncSlots runs before the state switch so that the icons already show the right frames on
	 * the first draw of state 1.
	 */
	public void start() {
		syncSlots();
		setState((byte) 1);
	}

	/**
	 * State 5 has no case here, so all input is ignored while a payment request is pending. Only
	 * the public buy* callbacks move the screen out of it.
	 */
	public void update() {
		switch (unlockState) {
			case 1:
				updateMenu();
				break;
			case 2:
				updateWaitState2();
				break;
			case 3:
				updateWaitState3();
				break;
			case 4:
				updateConfirm();
				break;
			default:
				break;
		}
	}

	/**
	 * The else-if chain acts on at most one key mask per tick. After the cursor moves, syncSlots
	 * is called again so the selected icon switches to its highlighted frame.
	 */
	private void updateMenu() {
		if (GameScreen.isPressed(8200)) {
			unlockCursor.previous(1);
			syncSlots();
			GameCanvas.getInstance().showHintA();
		} else if (GameScreen.isPressed(16896)) {
			unlockCursor.next(1);
			syncSlots();
			GameCanvas.getInstance().showHintB();
		} else if (GameScreen.isPressed(393280)) {
			// Cursor index 0 buys all groups, and 1 to 3 buy the first, second or third group.
			// updateConfirm uses the same order.
			switch (unlockCursor.getSelected()) {
				case 0:
					tryBuyBoth();
					break;
				case 1:
					tryBuyOne();
					break;
				case 2:
					tryBuyTwo();
					break;
				case 3:
					tryBuyThree();
					break;
				default:
					break;
			}
		} else if (GameScreen.isPressed(1572864)) {
			GameCanvas.getInstance().goStart();
		}

	}

	/**
	 * Returns at once, with the state unchanged, when GameCanvas2.isTampered0() is true. Otherwise
	 * it counts how many of the three groups are already open, and that count decides between a
	 * notice and a request.
	 */
	private void tryBuyBoth() {
		if (GameCanvas2.isTampered0()) {
			return;
		}
		boolean firstUnlocked = SaveData.getInstance().isFirstGroupOpen();
		boolean secondUnlocked = SaveData.getInstance().isSecondGroupOpen();
		boolean thirdUnlocked = SaveData.getInstance().isThirdGroupOpen();
		int unlockedCount = 0;
		if (firstUnlocked) {
			++unlockedCount;
		}

		if (secondUnlocked) {
			++unlockedCount;
		}

		if (thirdUnlocked) {
			++unlockedCount;
		}

		// With all three groups open nothing is requested; a note is shown and the screen goes to
		// state 3.
		if (unlockedCount == 3) {
			GameCanvas.getInstance().setTextNote("\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u043a\u0443\u043f\u0438\u0442\u044c \u0432\u0441\u0435 \u0432\u043e\u043f\u0440\u043e\u0441\u044b, \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430.");
			setState((byte) 3);
		} else {
			// The price is 4 unless exactly two groups are open, in which case it is 2. For
			// example, first and second open gives a count of 2 and applyLevel(4, 2); none or one
			// open gives applyLevel(4, 4).
			int price = 4;
			if (unlockedCount == 2) {
				price = 2;
			}

			// The note and state 5 are set before the request is sent. A callback that runs during
			// applyLevel therefore still leaves its own state 2 or 3 rather than being overwritten
			// with 5.
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(4, price);
		}
	}

	/**
	 * The first group has no prerequisite. If it is already open, a notice is shown; otherwise
	 * item 5 is requested at price 2.
	 */
	private void tryBuyOne() {
		if (SaveData.getInstance().isFirstGroupOpen()) {
			GameCanvas.getInstance().setTextNote("\u0412\u044b \u0443\u0436\u0435 \u043a\u0443\u043f\u0438\u043b\u0438 \u044d\u0442\u043e \u0443, \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430.");
			setState((byte) 3);
		} else {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(5, 2);
		}

	}

	/**
	 * The second group can be requested (item 6, price 2) only after the first is open. Both the
	 * already-open case and the missing-prerequisite case end in state 3 with a different note.
	 */
	private void tryBuyTwo() {
		if (SaveData.getInstance().isSecondGroupOpen()) {
			GameCanvas.getInstance().setTextNote("\u0412\u044b \u0443\u0436\u0435 \u043a\u0443\u043f\u0438\u043b\u0438 \u044d\u0442\u043e \u0443, \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430.");
			setState((byte) 3);
		} else if (SaveData.getInstance().isFirstGroupOpen()) {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(6, 2);
		} else {
			GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0435\u0440\u0432\u044b\u0439 \u0437\u043d\u0430\u043a\u3010\u0425\u0440\u0430\u043c \u043c\u0430\u0439\u044f\u3011\u0422\u043e\u043b\u044c\u043a\u043e \u0442\u043e\u0433\u0434\u0430 \u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u3010\u041d\u0443 \u0441\u0432\u044f\u0442\u0443\u044e\u3011\u3002");
			setState((byte) 3);
		}

	}

	/**
	 * Same pattern as tryBuyTwo, one level up: the third group (item 7, price 2) needs the second
	 * group open.
	 */
	private void tryBuyThree() {
		if (SaveData.getInstance().isThirdGroupOpen()) {
			GameCanvas.getInstance().setTextNote("\u0412\u044b \u0443\u0436\u0435 \u043a\u0443\u043f\u0438\u043b\u0438 \u044d\u0442\u043e \u0443, \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430.");
			setState((byte) 3);
		} else if (SaveData.getInstance().isSecondGroupOpen()) {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(7, 2);
		} else {
			GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432\u0442\u043e\u0440\u043e\u0439 \u0437\u043d\u0430\u043a\u3010\u041d\u0443 \u0441\u0432\u044f\u0442\u0443\u044e\u3011\u0422\u043e\u043b\u044c\u043a\u043e \u0442\u043e\u0433\u0434\u0430 \u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u3010\u0411\u043e\u0433 \u043d\u0430\u043a\u0430\u0437\u0430\u043b \u0437\u0435\u043c\u043b\u044e\u3011\u3002");
			setState((byte) 3);
		}

	}

	/**
	 * Success callback for the combined purchase. It sets the note and state 2 first, then opens
	 * every group in SaveData.
	 */
	public void buyAll() {
		GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0443\u0441\u043f\u0435\u0445, \u0446\u0435\u043d\u0438\u043c \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setState((byte) 2);
		SaveData.getInstance().openAll();
	}

	/**
	 * Failure callback. Nothing is opened, and state 3 waits for a confirm press before returning
	 * to the menu.
	 */
	public void buyAllFailed() {
		GameCanvas.getInstance().setTextNote("\u0421\u043e\u0436\u0430\u043b\u0435\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0440\u044c\u0435\u0440 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setState((byte) 3);
	}

	/**
	 * Success callback for item 5; it opens only the first group.
	 */
	public void buyFirst() {
		GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0443\u0441\u043f\u0435\u0445, \u0446\u0435\u043d\u0438\u043c \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setState((byte) 2);
		SaveData.getInstance().openFirstGroup();
	}

	/**
	 * Failure callback for item 5, with the same note and state as buyAllFailed.
	 */
	public void buyFirstFailed() {
		GameCanvas.getInstance().setTextNote("\u0421\u043e\u0436\u0430\u043b\u0435\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0440\u044c\u0435\u0440 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setState((byte) 3);
	}

	/**
	 * Success callback for item 6; it opens only the second group.
	 */
	public void buySecond() {
		GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0443\u0441\u043f\u0435\u0445, \u0446\u0435\u043d\u0438\u043c \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setState((byte) 2);
		SaveData.getInstance().openSecondGroup();
	}

	/**
	 * Failure callback for item 6.
	 */
	public void buySecondFailed() {
		GameCanvas.getInstance().setTextNote("\u0421\u043e\u0436\u0430\u043b\u0435\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0440\u044c\u0435\u0440 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setState((byte) 3);
	}

	/**
	 * Success callback for item 7; it opens only the third group.
	 */
	public void buyThird() {
		GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0443\u0441\u043f\u0435\u0445, \u0446\u0435\u043d\u0438\u043c \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setState((byte) 2);
		SaveData.getInstance().openThirdGroup();
	}

	/**
	 * Failure callback for item 7.
	 */
	public void buyThirdFailed() {
		GameCanvas.getInstance().setTextNote("\u0421\u043e\u0436\u0430\u043b\u0435\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0440\u044c\u0435\u0440 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setState((byte) 3);
	}

	/**
	 * Handles state 4. On confirm, canShow(paymentId) decides between success and failure. On
	 * success the group matching the cursor index is opened directly, without a network request,
	 * and the screen goes to state 2.
	 */
	private void updateConfirm() {
		if (GameScreen.isPressed(393280)) {
			if (canShow(paymentId)) {
				switch (unlockCursor.getSelected()) {
					case 0:
						SaveData.getInstance().openAll();
						break;
					case 1:
						SaveData.getInstance().openFirstGroup();
						break;
					case 2:
						SaveData.getInstance().openSecondGroup();
						break;
					case 3:
						SaveData.getInstance().openThirdGroup();
						break;
					default:
						break;
				}

				GameCanvas.getInstance().setTextNote("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0435\u0440\u0435\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0443\u0441\u043f\u0435\u0445, \u0446\u0435\u043d\u0438\u043c \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
				setState((byte) 2);
			} else {
				GameCanvas.getInstance().setTextNote("\u0421\u043e\u0436\u0430\u043b\u0435\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0440\u044c\u0435\u0440 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
				setState((byte) 3);
			}
		} else if (GameScreen.isPressed(1572864)) {
			setState((byte) 1);
		}

	}

	/**
	 * State 2 (success note) stays until the confirm mask is pressed, then returns to the menu.
	 */
	private void updateWaitState2() {
		if (GameScreen.isPressed(393280)) {
			setState((byte) 1);
		}

	}

	/**
	 * State 3 behaves like state 2, except that the whole check is skipped while
	 * GameCanvas2.isTampered2() is true.
	 */
	private void updateWaitState3() {
		if (GameCanvas2.isTampered2()) {
			return;
		}
		if (GameScreen.isPressed(393280)) {
			setState((byte) 1);
		}
	}

	/**
	 * The selected entry uses SLOT_FRAMES_SELECTED and the others use SLOT_FRAMES. For example,
	 * with entry 2 selected the four icons get frames 1, 3, 4 and 7. The loop runs to getCount(),
	 * so both tables and unlockIcons need at least that many entries.
	 */
	private void syncSlots() {
		int selected = unlockCursor.getSelected();
		int count = unlockCursor.getCount();
		for (int slot = 0; slot < count; ++slot) {
			byte frame;
			if (slot == selected) {
				frame = SLOT_FRAMES_SELECTED[slot];
			} else {
				frame = SLOT_FRAMES[slot];
			}
			unlockIcons[slot].setAnimation(frame);
		}
	}

	/**
	 * Draws the background, the list at y 75, the hint arrows, particles, and then a state
	 * overlay. States 1 to 4 add soft-key buttons to their box or menu, while state 5 shows only
	 * the full box, because no key is handled while waiting.
	 */
	public void draw(Graphics g) {
		GameUtil.clearScreen(g);
		GameCanvas.getInstance().drawSystemImage(g);
		drawSlotList(g, unlockCursor, 75, unlockIcons, GameText.mapObjectives);
		GameCanvas.getInstance().drawHintButtons(g, GameScreen.halfWidth, 73, 193);
		GameCanvas.getInstance().drawParticles(g);
		switch (unlockState) {
			case 1:
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 2:
				GameCanvas.getInstance().drawCloudBox(g, true);
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				break;
			case 3:
				GameCanvas.getInstance().drawFullBox(g, true);
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				break;
			case 4:
				GameCanvas.getInstance().drawFullBox(g, true);
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 5:
				GameCanvas.getInstance().drawFullBox(g, true);
				break;
			default:
				break;
		}

	}

	/**
	 * Shared list layout. Rows are 33 pixels tall with 8-pixel gaps, so rowStep is 41, and they
	 * are inset 18 pixels on each side. For example, on a 240-pixel screen slotW is 240 - 36 =
	 * 204.
	 */
	private void drawSlotList(Graphics g, ListCursor menu, int startY, TileMapRenderer[] buttons, String[] texts) {
		int left = 18;
		int top = startY;
		int slotW = GameScreen.screenWidth - left * 2;
		int slotH = 33;
		int rowStep = slotH + 8;
		int first = menu.getFirst();
		int last = menu.getLast();
		int selected = menu.getSelected();

		// Rows are placed relative to menu.getFirst(), so the first visible row always sits at
		// startY. buttons and texts are indexed by absolute row, so both must reach
		// menu.getLast().
		for (int row = first; row <= last; ++row) {
			drawSlot(g, left, top + (row - first) * rowStep, slotW, slotH, buttons[row], texts[row]);
		}

		// The frame sits 2 pixels outside the selected slot. For example, with first 1 and
		// selected 2 and startY 75, selectedY is 75 + 41 = 116, which gives a frame top of 114 and
		// a bottom of 116 + 33 + 2 = 151.
		int frameLeft = left - 2;
		int frameRight = left + slotW + 2;
		int selectedY = top + (selected - first) * rowStep;
		int frameTop = selectedY - 2;
		int frameBottom = selectedY + slotH + 2;
		drawSlotBorders(g, frameLeft, frameTop, frameRight, frameBottom);
	}

	// Draws the four corner sprites of the selection frame.
	private void drawSlotBorders(Graphics g, int left, int top, int right, int bottom) {
		// Each corner is drawn and then advanced. Since every list draw calls this once, the
		// corner animation moves one step per drawn frame.
		cornerTopLeft.drawCell(g, left, top);
		cornerTopRight.drawCell(g, right, top);
		cornerBottomLeft.drawCell(g, left, bottom);
		cornerBottomRight.drawCell(g, right, bottom);
		cornerTopLeft.advanceCursor();
		cornerTopRight.advanceCursor();
		cornerBottomLeft.advanceCursor();
		cornerBottomRight.advanceCursor();
	}

	/**
	 * The slot is split into a 32-pixel icon box and a text box that starts 1 pixel to its right.
	 * The inner areas are inset 2 pixels, so innerH is slotH - 4; for a 33-pixel slot that is 29.
	 */
	private void drawSlot(Graphics g, int startX, int startY, int slotW, int slotH, TileMapRenderer buttonSprite, String text) {
		int iconBoxW = 32;
		int iconX = startX + 2;
		int iconY = startY + 2;
		int iconW = iconBoxW - 4;
		int innerH = slotH - 4;
		int textBoxX = startX + iconBoxW + 1;
		int textBoxY = iconY;
		int textBoxW = slotW - iconBoxW - 3;
		// The black fill stops where the bottom bar begins, so the fill and the bar together cover
		// innerH. For example, a bar size of 8 gives 29 - 8 = 21 rows of fill.
		int fillH = innerH - slotBottomBar.getSize();
		int spriteX = iconX + iconW / 2;
		int spriteY = iconY + innerH - 1;
		int textX = textBoxX + textBoxW / 2;
		int textY = textBoxY + (innerH - GameScreen.fontHeight) / 2;
		// The outline is grey 0xB0B0B0, and the divider line separates the icon box from the text
		// box.
		g.setColor(11579568);
		g.drawRect(startX, startY, slotW - 1, slotH - 1);
		int dividerX = startX + iconBoxW - 1;
		g.drawLine(dividerX, startY, dividerX, startY + slotH - 1);
		g.setColor(0);
		// The black fill comes first and the bottom gradient is painted directly under it, at
		// iconY + fillH.
		g.fillRect(iconX, iconY, iconW, fillH);
		slotBottomBar.paintHorizontal(g, iconX, iconY + fillH, iconW, true);
		// The inner icon border is red, 0xAA0000.
		g.setColor(11141120);
		g.drawRect(iconX, iconY, iconW - 1, innerH - 1);
		// The sprite is anchored at the horizontal centre and bottom row of the icon area; it is
		// skipped when null. Advancing after drawing moves its animation once per frame.
		if (buttonSprite != null) {
			buttonSprite.drawCell(g, spriteX, spriteY);
			buttonSprite.advanceCursor();
		}

		// The top bar is painted after the sprite, so its shading lies over the icon.
		slotTopBar.paintHorizontal(g, iconX, iconY, iconW, true);
		g.setColor(0);
		g.fillRect(textBoxX, textBoxY, textBoxW, fillH);
		slotBottomBar.paintHorizontal(g, textBoxX, textBoxY + fillH, textBoxW, true);
		// The text is centred horizontally in the text box and vertically using
		// GameScreen.fontHeight.
		if (text != null) {
			g.setColor(8487297);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
		}

		// As with the icon, the top bar is painted last so it shades the text.
		slotTopBar.paintHorizontal(g, textBoxX, textBoxY, textBoxW, true);
	}

	public void initShopCursor() {
		// Three entries, matching the three tryBuyLevel* branches.
		shopCursor = new ListCursor(3, 3);
	}

	public void initShopSlots(Image srcImage, SpriteDataReader spriteData) {
		// One renderer per shop entry, indexed like shopCursor and SHOP_FRAMES.
		shopIcons = new TileMapRenderer[3];
		shopIcons[0] = new TileMapRenderer(srcImage, spriteData);
		shopIcons[1] = new TileMapRenderer(srcImage, spriteData);
		shopIcons[2] = new TileMapRenderer(srcImage, spriteData);
	}

	/**
	 * Decides where the back mask leads from the shop menu: 1 opens the menu and 2 resumes the
	 * game. Any other value makes back do nothing.
	 */
	public void setShopAction(byte action) {
		shopAction = action;
	}

	private void setShopState(byte state) {
		shopState = state;
	}

	/**
	 * Refreshes the icon frames before entering state 1, for the same reason as start.
	 */
	public void enterShop() {
		refreshShopSlots();
		setShopState((byte) 1);
	}

	public void updateShop() {
		GameCanvas2.getInstance().updateHudParts();
		switch (shopState) {
			case 1:
				updateShopMenu();
				break;
			case 2:
				updateShopWait();
				break;
			case 3:
				updateShopPending();
				break;
			case 4:
				updateShopSelect();
			default:
		}

	}

	/**
	 * The same key handling as updateMenu, but with three entries and refreshShopSlots instead of
	 * syncSlots.
	 */
	private void updateShopMenu() {
		if (GameScreen.isPressed(8200)) {
			shopCursor.previous(1);
			refreshShopSlots();
		} else if (GameScreen.isPressed(16896)) {
			shopCursor.next(1);
			refreshShopSlots();
		} else if (GameScreen.isPressed(393280)) {
			switch (shopCursor.getSelected()) {
				case 0:
					tryBuyLevelA();
					break;
				case 1:
					tryBuyLevelB();
					break;
				case 2:
					tryBuyLevelC();
				default:
			}
		} else if (GameScreen.isPressed(1572864)) {
			// The value of shopAction, set from outside through setShopAction, picks the exit.
			switch (shopAction) {
				case 1:
					GameCanvas2.getInstance().openMenu();
					break;
				case 2:
					GameCanvas2.getInstance().resumeGame();
				default:
			}
		}

	}

	/**
	 * A refill is requested (item 1, price 2) only while the player's current value is below the
	 * maximum; otherwise a notice is shown and the shop goes to state 3.
	 */
	private void tryBuyLevelA() {
		Fighter player = GameCanvas2.getInstance().player;
		if (player.getValue() < player.getMaxValue()) {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setShopState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(1, 2);
		} else {
			GameCanvas.getInstance().setTextNote("\u042d\u0439! \u041f\u043e\u0441\u043b\u0443\u0448\u0430\u0439\u0442\u0435 \u044d\u0442\u043e \u043d\u0435 \u043d\u0443\u0436\u043d\u043e, \u043a\u0440\u043e\u0432\u044c \u043f\u043e\u043b\u043d\u0430!");
			setShopState((byte) 3);
		}

	}

	/**
	 * The guard refill (item 2, price 2) follows the same rule, comparing getGuard with
	 * getMaxGuard.
	 */
	private void tryBuyLevelB() {
		Fighter player = GameCanvas2.getInstance().player;
		if (player.getGuard() < player.getMaxGuard()) {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setShopState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(2, 2);
		} else {
			GameCanvas.getInstance().setTextNote("\u042d\u0439! \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043d\u0430 \u044d\u0442\u043e, \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0412\u0430\u0448\u0438\u0445 \u043d\u0430\u0432\u044b\u043a\u043e\u0432 \u0430\u0434\u0435\u043a\u0432\u0430\u0442\u043d\u043e\u0433\u043e!");
			setShopState((byte) 3);
		}

	}

	/**
	 * Raising the maximum (item 3, price 4) is allowed only while getMaxValue is below
	 * getMaxPower.
	 */
	private void tryBuyLevelC() {
		Fighter player = GameCanvas2.getInstance().player;
		if (player.getMaxValue() < player.getMaxPower()) {
			GameCanvas.getInstance().setTextNote("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026\u2026");
			setShopState((byte) 5);
			GameCanvas.getInstance().network.applyLevel(3, 4);
		} else {
			GameCanvas.getInstance().setTextNote("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0440\u0430\u0441\u0448\u0438\u0440\u0438\u0442\u044c \u043e\u0431\u044a\u0435\u043c \u043a\u0440\u043e\u0432\u0438, \u0438 \u043e\u043d \u0434\u043e\u0441\u0442\u0438\u0433 \u043f\u0440\u0435\u0434\u0435\u043b\u0430.");
			setShopState((byte) 3);
		}

	}

	/**
	 * Success callback for item 1. It returns without changing anything, leaving the shop in state
	 * 5, when GameCanvas2.isTampered0() is true. Otherwise it refills the player's value.
	 */
	public void finishPurchaseA() {
		if (GameCanvas2.isTampered0()) {
			return;
		}
		GameCanvas.getInstance().setTextNote("\u041a\u0443\u043f\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445\u0430! \u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0432\u0430\u043c \u0437\u0430 \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setShopState((byte) 2);
		GameCanvas2.getInstance().player.refillValue();
	}

	/**
	 * Failure callback for item 1. The player is left untouched, and state 3 waits for confirm.
	 */
	public void failPurchaseA() {
		GameCanvas.getInstance().setTextNote("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043d\u0435 \u0431\u044b\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setShopState((byte) 3);
	}

	/**
	 * Success callback for item 2; it refills the guard.
	 */
	public void finishPurchaseB() {
		GameCanvas.getInstance().setTextNote("\u041a\u0443\u043f\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445\u0430! \u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0432\u0430\u043c \u0437\u0430 \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setShopState((byte) 2);
		GameCanvas2.getInstance().player.refillGuard();
	}

	/**
	 * Failure callback for item 2.
	 */
	public void failPurchaseB() {
		GameCanvas.getInstance().setTextNote("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043d\u0435 \u0431\u044b\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setShopState((byte) 3);
	}

	/**
	 * Success callback for item 3. The maximum grows by Fighter.powerCapacity cast to int, and the
	 * new maximum is written to SaveData through setPlayerData.
	 */
	public void finishPurchaseC() {
		GameCanvas.getInstance().setTextNote("\u041a\u0443\u043f\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445\u0430! \u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0432\u0430\u043c \u0437\u0430 \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
		setShopState((byte) 2);
		GameCanvas2.getInstance().player.increaseMaxValue((int) Fighter.powerCapacity);
		SaveData.getInstance().setPlayerData(GameCanvas2.getInstance().player.getMaxValue());
	}

	/**
	 * Failure callback for item 3.
	 */
	public void failPurchaseC() {
		GameCanvas.getInstance().setTextNote("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043d\u0435 \u0431\u044b\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
		setShopState((byte) 3);
	}

	/**
	 * Handles shop state 4. canShow decides the branch. Success applies one unit of the chosen
	 * entry directly (heal, guard or maximum), with no network request, and goes to state 2.
	 */
	private void updateShopSelect() {
		if (GameScreen.isPressed(393280)) {
			if (canShow(paymentId)) {
				Fighter player = GameCanvas2.getInstance().player;
				switch (shopCursor.getSelected()) {
					case 0:
						player.heal(1);
						break;
					case 1:
						player.addGuard(1);
						break;
					case 2:
						player.increaseMaxValue(1);
						break;
					default:
						break;
				}

				GameCanvas.getInstance().setTextNote("\u041a\u0443\u043f\u0438\u0442\u044c \u0443\u0441\u043f\u0435\u0445\u0430! \u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0432\u0430\u043c \u0437\u0430 \u0432\u0430\u0448\u0443 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443, \u043c\u044b \u0441\u0434\u0435\u043b\u0430\u0435\u043c \u043b\u0443\u0447\u0448\u0435!");
				setShopState((byte) 2);
			} else {
				GameCanvas.getInstance().setTextNote("\u041a \u0441\u043e\u0436\u0430\u043b\u0435\u043d\u0438\u044e, \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u043d\u0435 \u0431\u044b\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435");
				setShopState((byte) 3);
			}
		} else if (GameScreen.isPressed(1572864)) {
			setShopState((byte) 1);
		}

	}

	/**
	 * The success note stays until the confirm mask is pressed, then returns to the shop menu.
	 */
	private void updateShopWait() {
		if (GameScreen.isPressed(393280)) {
			setShopState((byte) 1);
		}

	}

	/**
	 * Like updateShopWait, but skipped entirely while GameCanvas2.isTampered2() is true.
	 */
	private void updateShopPending() {
		if (GameCanvas2.isTampered2()) {
			return;
		}
		if (GameScreen.isPressed(393280)) {
			setShopState((byte) 1);
		}
	}

	/**
	 * Draws the player status panel at (58, 47), then the list at y 62, then the same state
	 * overlays as draw. States 1 to 5 mean the same here as for unlockState.
	 */
	public void drawShop(Graphics g) {
		GameCanvas ui = GameCanvas.getInstance();
		GameUtil.clearScreen(g);
		GameCanvas2.getInstance().paintStatusPanel(g, 58, 47);
		drawSlotList(g, shopCursor, 62, shopIcons, GameText.resourceHints);
		GameCanvas.getInstance().drawParticles(g);
		switch (shopState) {
			case 1:
				ui.drawButtons(g, (byte) 1, (byte) 1);
				ui.drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 2:
				ui.drawCloudBox(g, true);
				ui.drawButtons(g, (byte) 1, (byte) 1);
				break;
			case 3:
				ui.drawFullBox(g, true);
				ui.drawButtons(g, (byte) 1, (byte) 1);
				break;
			case 4:
				ui.drawFullBox(g, true);
				ui.drawButtons(g, (byte) 1, (byte) 1);
				ui.drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 5:
				GameCanvas.getInstance().drawFullBox(g, true);
				break;
			default:
				break;
		}

	}

	/**
	 * Same frame choice as syncSlots. For example, with entry 1 selected the icons get frames 6, 4
	 * and 8.
	 */
	private void refreshShopSlots() {
		int selected = shopCursor.getSelected();
		int count = shopCursor.getCount();
		for (int slot = 0; slot < count; ++slot) {
			byte frame;
			if (slot == selected) {
				frame = SHOP_FRAMES_SELECTED[slot];
			} else {
				frame = SHOP_FRAMES[slot];
			}

			shopIcons[slot].setAnimation(frame);
		}

	}

	private void setContractStep(byte step) {
		contractStep = step;
	}

	/**
	 * Stores the image that both card types draw. It is ignored while GameCanvas2.isTampered2() is
	 * true. drawInfoCard reads its width, so this must run before the info screen draws.
	 */
	public void setPortrait(Image image) {
		if (GameCanvas2.isTampered2()) {
			return;
		}
		slotImage = image;
	}

	public void initContractCursor() {
		// The record count is read once, here. The list covers the records SaveData holds at the
		// time this is called.
		int recordCount = SaveData.getInstance().getGameRecordCount();
		contractCursor = new ListCursor(recordCount, 2);
	}

	/**
	 * The card bars are larger than the slot bars. The top bar has 19 shaded white steps, and the
	 * bottom bar has 12 steps running from black to 3618102.
	 */
	public void initContractPanels() {
		int size = 19;
		int first = ColorUtil.alphaOf(50);
		int second = ColorUtil.alphaOf(0);
		cardTopBar = new GradientPalette(size, true);
		cardTopBar.gradientAll(16777215, 16777215);
		cardTopBar.shadeAll(first, second);
		size = 12;
		first = 0;
		second = 3618102;
		cardBottomBar = new GradientPalette(size, false);
		cardBottomBar.gradientAll(first, second);
	}

	/**
	 * Sets the mode and restarts the step machine at 1. The cursor is not reset, so the previous
	 * selection remains.
	 */
	public void startContract(byte action) {
		contractMode = action;
		setContractStep((byte) 1);
	}

	/**
	 * Mode 1 loads a record. Modes 2 and 3 share one step machine and differ only inside
	 * runContractAction and the exit paths.
	 */
	public void updateContract() {
		switch (contractMode) {
			case 1:
				updateContractSelect();
				break;
			case 2:
			case 3:
				updateContractStep();
			default:
				break;
		}

	}

	/**
	 * Confirm loads only a record whose isOpen() is true; on any other record it does nothing.
	 * Back returns to the start screen.
	 */
	private void updateContractSelect() {
		if (GameScreen.isPressed(8200)) {
			contractCursor.previous(1);
			GameCanvas.getInstance().showHintA();
		} else if (GameScreen.isPressed(16896)) {
			contractCursor.next(1);
			GameCanvas.getInstance().showHintB();
		} else if (GameScreen.isPressed(393280)) {
			Contract contract = selectedContract();
			if (contract.isOpen()) {
				activateContract(contract);
			}

		} else if (GameScreen.isPressed(1572864)) {
			GameCanvas.getInstance().goStart();
		}
	}

	/**
	 * Step 1 is the list, step 2 asks before overwriting an open record, and step 3 shows the
	 * result until it is confirmed.
	 */
	private void updateContractStep() {
		switch (contractStep) {
			case 1:
				if (GameScreen.isPressed(8200)) {
					contractCursor.previous(1);
					GameCanvas.getInstance().showHintA();
				} else if (GameScreen.isPressed(16896)) {
					contractCursor.next(1);
					GameCanvas.getInstance().showHintB();
				} else if (GameScreen.isPressed(393280)) {
					Contract contract = selectedContract();
					// An open record needs a second confirm (step 2) before it is overwritten. Any
					// other record is written at once, and the flow jumps to step 3.
					if (contract.isOpen()) {
						GameCanvas.getInstance().setTextNote("\u0417\u0430\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0435\u0433\u043e? \u042d\u0442\u043e \u043f\u043e\u0437\u0432\u043e\u043b\u0438\u0442 \u0440\u0430\u0437\u043e\u0440\u0432\u0430\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u043a\u043e\u043d\u0442\u0440\u0430\u043a\u0442.");
						setContractStep((byte) 2);
					} else {
						runContractAction(contract);
						GameCanvas.getInstance().setTextNote("\u041a\u043e\u043d\u0442\u0440\u0430\u043a\u0442 \u0431\u044b\u043b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d, Lingshi \u0431\u043b\u0430\u0433\u043e\u0441\u043b\u043e\u0432\u0438\u0442 \u0432\u0430\u0441.");
						setContractStep((byte) 3);
					}
				} else if (GameScreen.isPressed(1572864)) {
					// Leaving without writing: mode 2 clears the checkpoint and resumes the game,
					// and mode 3 enters the selected level.
					switch (contractMode) {
						case 2:
							GameCanvas2.getInstance().clearCheckpoint();
							GameCanvas2.getInstance().resumeGame();
							break;
						case 3:
							GameCanvas2.getInstance().enterSelectedLevel();
					}
				}
				break;
			case 2:
				// Confirming the overwrite writes into whichever record is selected at this
				// moment, then shows the result.
				if (GameScreen.isPressed(393280)) {
					runContractAction(selectedContract());
					GameCanvas.getInstance().setTextNote("\u041a\u043e\u043d\u0442\u0440\u0430\u043a\u0442 \u0431\u044b\u043b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d, Lingshi \u0431\u043b\u0430\u0433\u043e\u0441\u043b\u043e\u0432\u0438\u0442 \u0432\u0430\u0441.");
					setContractStep((byte) 3);
				} else if (GameScreen.isPressed(1572864)) {
					setContractStep((byte) 1);
				}
				break;
			case 3:
				// On confirm, mode 2 resumes play and mode 3 enters the selected level. Unlike
				// back in step 1, the checkpoint is not cleared here.
				if (GameScreen.isPressed(393280)) {
					switch (contractMode) {
						case 2:
							GameCanvas2.getInstance().resumeGame();
							break;
						case 3:
							GameCanvas2.getInstance().enterSelectedLevel();
					}
				}
				break;
			default:
		}

	}

	/**
	 * The list position is used directly as the SaveData record index.
	 */
	private Contract selectedContract() {
		int selected = contractCursor.getSelected();
		return SaveData.getInstance().getGameRecord(selected);
	}

	/**
	 * Two separate Contract objects are built from the record. The one passed to setContract has
	 * its maxHp replaced by SaveData's playerData; the one passed to setLevelRecord keeps the
	 * record's values. The level is then entered using the record's world and level ids.
	 */
	private void activateContract(Contract contract) {
		GameCanvas.getInstance().clearHud();
		Contract active = new Contract(contract);
		active.maxHp = SaveData.getInstance().playerData;
		GameCanvas2.getInstance().setContract(active);
		Contract recorded = new Contract(contract);
		GameCanvas2.getInstance().setLevelRecord(recorded);
		GameCanvas2.getInstance().enterLevel(contract.worldId, contract.levelId);
	}

	/**
	 * Mode 2 stores the current run and then refills the guard. Mode 3 stores the target of the
	 * exit actor. Other modes write nothing.
	 */
	private void runContractAction(Contract contract) {
		switch (contractMode) {
			case 2:
				fillFromPlayer(contract);
				GameCanvas2.getInstance().player.refillGuard();
				break;
			case 3:
				fillFromBoss(contract);
			default:
		}

	}

	/**
	 * Copies the player's stats, the checkpoint actor's spawn point and facing, the current world
	 * and level, and the checkpoint index into the record.
	 */
	private void fillFromPlayer(Contract contract) {
		Fighter player = GameCanvas2.getInstance().player;
		contract.maxHp = player.getMaxValue();
		contract.hp = player.getValue();
		contract.sp = player.getGuard();
		contract.hits = player.getMaxCombo();
		contract.kills = player.getHitCount();
		contract.score = player.getMoney();
		SpriteActor actor = GameCanvas2.getInstance().getCheckpoint();
		contract.spawnX = actor.getSpawnX();
		contract.spawnY = actor.getSpawnY();
		contract.spawnDirection = actor.getSpawnDirection();
		contract.worldId = GameCanvas2.getInstance().worldId;
		contract.levelId = GameCanvas2.getInstance().levelId;
		contract.checkpoint = GameCanvas2.getInstance().getCheckpointIndex();
		// Both saves run after every field is filled. The checkpoint actor is activated and the
		// record handed to setLevelRecord only after that.
		SaveData.getInstance().savePlayerData();
		SaveData.getInstance().saveGameRecords();
		actor.activate();
		GameCanvas2.getInstance().setLevelRecord(contract);
	}

	/**
	 * Stores the current stats with zeroed hits, kills and score. Position and level come from the
	 * exit actor's spawn and target, and the checkpoint index is set to 0 so the record starts at
	 * the target level.
	 */
	private void fillFromBoss(Contract contract) {
		Fighter player = GameCanvas2.getInstance().player;
		contract.maxHp = player.getMaxValue();
		contract.hp = player.getValue();
		contract.sp = player.getGuard();
		contract.hits = 0;
		contract.kills = 0;
		contract.score = 0;
		SpriteActor boss = GameCanvas2.getInstance().getExit();
		contract.spawnX = boss.getSpawnX();
		contract.spawnY = boss.getSpawnY();
		contract.spawnDirection = boss.getSpawnDirection();
		contract.worldId = boss.getTargetWorld();
		contract.levelId = boss.getTargetLevel();
		contract.checkpoint = 0;
		SaveData.getInstance().savePlayerData();
		SaveData.getInstance().saveGameRecords();
	}

	/**
	 * Mode 1 draws over the system image; modes 2 and 3 draw over the running game.
	 */
	public void drawContract(Graphics g) {
		switch (contractMode) {
			case 1:
				drawContractPanel(g);
				break;
			case 2:
			case 3:
				drawContractSub(g);
			default:
				break;
		}

	}

	/**
	 * Mode 1 has no steps, so both soft-key buttons are always drawn.
	 */
	private void drawContractPanel(Graphics g) {
		GameUtil.clearScreen(g);
		GameCanvas.getInstance().drawSystemImage(g);
		drawContractList(g);
		GameCanvas.getInstance().drawHintButtons(g, GameScreen.halfWidth, 75, 186);
		GameCanvas.getInstance().drawParticles(g);
		GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
		GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 2);
	}

	/**
	 * The running game is painted behind the list, and the overlay follows contractStep: the plain
	 * list in step 1, the confirm box in step 2 and the result box in step 3.
	 */
	private void drawContractSub(Graphics g) {
		GameUtil.clearScreen(g);
		GameCanvas2.getInstance().paintPlaying(g);
		drawContractList(g);
		GameCanvas.getInstance().drawHintButtons(g, GameScreen.halfWidth, 75, 186);
		GameCanvas.getInstance().drawParticles(g);
		switch (contractStep) {
			case 1:
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 2:
				GameCanvas.getInstance().drawFullBox(g, true);
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
				GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 2);
				break;
			case 3:
				GameCanvas.getInstance().drawCloudBox(g, true);
				GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
			default:
		}

	}

	/**
	 * Cards are 46 pixels tall with 14-pixel gaps, so rowStep is 60, and the list starts at y 77.
	 * For example, with first 0 and selected 1, selectedY is 137 and the frame spans 135 to 185.
	 * The card number shown is row + 1, so it starts at 1.
	 */
	private void drawContractList(Graphics g) {
		int left = 18;
		int top = 77;
		int cardW = GameScreen.screenWidth - left * 2;
		int cardH = 46;
		int rowStep = cardH + 14;
		int first = contractCursor.getFirst();
		int last = contractCursor.getLast();
		int selected = contractCursor.getSelected();

		for (int row = first; row <= last; ++row) {
			drawContractCard(g, left, top + (row - first) * rowStep, cardW, cardH, SaveData.getInstance().getGameRecord(row), row + 1);
		}

		int frameLeft = left - 2;
		int frameRight = left + cardW + 2;
		int selectedY = top + (selected - first) * rowStep;
		int frameTop = selectedY - 2;
		int frameBottom = selectedY + cardH + 2;
		drawSlotBorders(g, frameLeft, frameTop, frameRight, frameBottom);
	}

	/**
	 * Returns before drawing anything when GameCanvas2.isTampered0() is true. Otherwise the layout
	 * uses fixed offsets from startX and startY: name and level on the top line, HP at +19, SP at
	 * +31, and gold anchored to the bottom-right corner.
	 */
	private void drawContractCard(Graphics g, int startX, int startY, int cardW, int cardH, Contract contract, int index) {
		if (GameCanvas2.isTampered0()) {
			return;
		}
		int leftEdgeX = startX - 1;
		int rightEdgeX = startX + cardW;
		// The side marks are 28 pixels tall and centred vertically. For a 46-pixel card that puts
		// them from startY + 9 to startY + 36.
		int edgeTop = startY + (cardH - 28) / 2;
		int edgeBottom = edgeTop + 28 - 1;
		int innerX = startX + 2;
		int innerW = cardW - 4;
		int innerY = startY + 2;
		int fillH = cardH - 4 - cardBottomBar.getSize();
		int imageX = startX + 2;
		int imageY = startY + cardH / 2;
		int nameX = startX + 46;
		int nameY = startY + 4;
		int levelX = startX + cardW - 37;
		int levelY = nameY;
		int hpLabelX = startX + 46;
		int hpLabelY = startY + 19;
		int hpValueX = startX + 62;
		int hpValueY = hpLabelY;
		int spLabelX = hpLabelX;
		int spLabelY = startY + 31;
		int spValueX = hpValueX;
		int spValueY = spLabelY;
		int goldLabelX = startX + cardW - 5;
		int goldLabelY = startY + cardH - 4;
		int goldValueX = startX + cardW - 16;
		int goldValueY = goldLabelY;
		g.setColor(11579568);
		g.drawRect(startX, startY, cardW - 1, cardH - 1);
		g.drawLine(leftEdgeX, edgeTop, leftEdgeX, edgeBottom);
		g.drawLine(rightEdgeX, edgeTop, rightEdgeX, edgeBottom);
		g.setColor(0);
		g.fillRect(innerX, innerY, innerW, fillH);
		cardBottomBar.paintHorizontal(g, innerX, innerY + fillH, innerW, true);
		// These placeholders stay in place for a record whose isOpen() is false, so an empty slot
		// still shows the card layout.
		String worldName = "----";
		String levelName = "--";
		String hpText = "-/-";
		String spText = "-";
		String moneyText = "----";
		boolean hasData = false;
		if (contract.isOpen()) {
			GameCanvas2.getInstance();
			worldName = GameCanvas2.getLevelName((int) contract.worldId);
			GameCanvas2.getInstance();
			levelName = GameCanvas2.getLevelNameAt((int) contract.worldId, (int) contract.levelId);
			hpText = new StringBuffer().append(contract.hp).append("/").append(contract.maxHp).toString();
			spText = new StringBuffer().append("").append(contract.sp).toString();
			moneyText = new StringBuffer().append("").append(contract.score).toString();
			hasData = true;
		}

		// The portrait is drawn only for an open record, left-aligned and vertically centred on
		// the card.
		if (hasData) {
			g.drawImage(slotImage, imageX, imageY, Graphics.VCENTER | Graphics.LEFT);
		}

		// The 1-based card number is drawn with GameUtil.drawOutlinedString at the card's top-left
		// corner.
		GameUtil.drawOutlinedString(g, new StringBuffer().append("").append(index).toString(), startX + 4, startY + 4, 16774750, 0, 20);
		g.setColor(14606011);
		g.drawString(worldName, nameX, nameY, Graphics.TOP | Graphics.LEFT);
		g.drawString(levelName, levelX, levelY, Graphics.TOP | Graphics.LEFT);
		g.setColor(16752698);
		g.drawString("HP", hpLabelX, hpLabelY, Graphics.TOP | Graphics.LEFT);
		g.drawString("SP", spLabelX, spLabelY, Graphics.TOP | Graphics.LEFT);
		g.drawString("G", goldLabelX, goldLabelY, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(8191994);
		g.drawString(hpText, hpValueX, hpValueY, Graphics.TOP | Graphics.LEFT);
		g.drawString(spText, spValueX, spValueY, Graphics.TOP | Graphics.LEFT);
		g.drawString(moneyText, goldValueX, goldValueY, Graphics.BOTTOM | Graphics.RIGHT);
		// The top bar is painted last so its shading covers the text.
		cardTopBar.paintHorizontal(g, innerX, innerY, innerW, true);
	}

	// Payment check; always reports success.
	public boolean canShow(int menuIndex) {
		return true;
	}

	/**
	 * Resets videoCursor; this does not start or stop any video.
	 */
	public void resetInfo() {
		videoCursor.reset();
	}

	/**
	 * Entry 0 plays video 1 and entry 1 plays video 2, both with true as the second argument. Back
	 * returns to the start screen.
	 */
	public void updateInfo() {
		if (GameScreen.isPressed(8200)) {
			videoCursor.previous(1);
		} else if (GameScreen.isPressed(16896)) {
			videoCursor.next(1);
		} else if (GameScreen.isPressed(393280)) {
			int selected = videoCursor.getSelected();
			if (selected == 0) {
				GameCanvas2.getInstance().startVideo(1, true);
			} else if (selected == 1) {
				GameCanvas2.getInstance().startVideo(2, true);
			}

		} else if (GameScreen.isPressed(1572864)) {
			GameCanvas.getInstance().goStart();
		}
	}

	public void drawInfo(Graphics g) {
		GameUtil.clearScreen(g);
		GameCanvas.getInstance().drawSystemImage(g);
		drawInfoList(g);
		GameCanvas.getInstance().drawParticles(g);
		GameCanvas.getInstance().drawButtons(g, (byte) 1, (byte) 1);
		// The second button here uses style 4 rather than the 2 used by the other screens.
		GameCanvas.getInstance().drawButtons(g, (byte) 2, (byte) 4);
	}

	/**
	 * Same card geometry and frame maths as drawContractList, driven by videoCursor.
	 */
	private void drawInfoList(Graphics g) {
		int left = 18;
		int top = 77;
		int cardW = GameScreen.screenWidth - left * 2;
		int cardH = 46;
		int rowStep = cardH + 14;
		int first = videoCursor.getFirst();
		int last = videoCursor.getLast();
		int selected = videoCursor.getSelected();

		for (int row = first; row <= last; ++row) {
			drawInfoCard(g, left, top + (row - first) * rowStep, cardW, cardH, row + 1);
		}

		int frameLeft = left - 2;
		int frameRight = left + cardW + 2;
		int selectedY = top + (selected - first) * rowStep;
		int frameTop = selectedY - 2;
		int frameBottom = selectedY + cardH + 2;
		drawSlotBorders(g, frameLeft, frameTop, frameRight, frameBottom);
	}

	/**
	 * Same card frame as drawContractCard, but it always draws slotImage and shows one centred
	 * label made of a fixed prefix and the 1-based index.
	 */
	private void drawInfoCard(Graphics g, int startX, int startY, int cardW, int cardH, int index) {
		int leftEdgeX = startX - 1;
		int rightEdgeX = startX + cardW;
		int edgeTop = startY + (cardH - 28) / 2;
		int edgeBottom = edgeTop + 28 - 1;
		int innerX = startX + 2;
		int innerW = cardW - 4;
		int innerY = startY + 2;
		int fillH = cardH - 4 - cardBottomBar.getSize();
		int imageX = startX + 2;
		int imageY = startY + cardH / 2;
		// The label is centred between the image's right edge and the card's right edge. For
		// example, with startX 18, an image 40 pixels wide and rightEdgeX 222, textX is (20 + 40 +
		// 222) / 2 = 141.
		int textX = (imageX + slotImage.getWidth() + rightEdgeX) / 2;
		int textY = startY + (cardH - GameScreen.fontHeight) / 2;
		g.setColor(11579568);
		g.drawRect(startX, startY, cardW - 1, cardH - 1);
		g.drawLine(leftEdgeX, edgeTop, leftEdgeX, edgeBottom);
		g.drawLine(rightEdgeX, edgeTop, rightEdgeX, edgeBottom);
		g.setColor(0);
		g.fillRect(innerX, innerY, innerW, fillH);
		cardBottomBar.paintHorizontal(g, innerX, innerY + fillH, innerW, true);
		g.drawImage(slotImage, imageX, imageY, Graphics.VCENTER | Graphics.LEFT);
		GameUtil.drawOutlinedString(g, new StringBuffer().append("").append(index).toString(), startX + 4, startY + 4, 16774750, 0, 20);
		g.setColor(14606011);
		g.drawString(new StringBuffer().append("\u0412\u0438\u0434\u0435\u043e").append(index).toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
		cardTopBar.paintHorizontal(g, innerX, innerY, innerW, true);
	}

	/**
	 * Set by getInstance on its first call.
	 */
	private static ShopScreen instance;
	/**
	 * The selection frame corners, shared by every list screen.
	 */
	private TileMapRenderer cornerTopLeft;
	private TileMapRenderer cornerTopRight;
	private TileMapRenderer cornerBottomLeft;
	private TileMapRenderer cornerBottomRight;
	/**
	 * The top and bottom bars for unlock and shop slots, built by initPanels.
	 */
	private GradientPalette slotBottomBar;
	private GradientPalette slotTopBar;
	/**
	 * Icon frames for unlock entries that are not selected, indexed by entry.
	 */
	public static final byte[] SLOT_FRAMES = new byte[]{1, 3, 5, 7};
	/**
	 * Icon frames for the selected unlock entry, indexed by entry.
	 */
	public static final byte[] SLOT_FRAMES_SELECTED = new byte[]{0, 2, 4, 6};
	/**
	 * Built by initSlots, and given a new frame by syncSlots whenever the selection changes.
	 */
	public TileMapRenderer[] unlockIcons;
	/**
	 * The unlock list cursor; its index also chooses which group updateConfirm opens.
	 */
	private ListCursor unlockCursor;
	// 1 menu, 2 success note, 3 notice, 4 confirm, 5 waiting for payment
	private byte unlockState;
	private int paymentId;
	/**
	 * Icon frames for shop entries that are not selected; refreshShopSlots reads only as many
	 * entries as shopCursor counts.
	 */
	public static final byte[] SHOP_FRAMES = new byte[]{6, 7, 8, 0};
	/**
	 * Icon frames for the selected shop entry.
	 */
	public static final byte[] SHOP_FRAMES_SELECTED = new byte[]{3, 4, 5, 0};
	/**
	 * The back-key target for the shop menu, set through setShopAction.
	 */
	private byte shopAction;
	/**
	 * Uses the same numbering as unlockState, handled by updateShop and drawShop.
	 */
	private byte shopState;
	private ListCursor shopCursor;
	private TileMapRenderer[] shopIcons;
	/**
	 * 1 loads a record; 2 and 3 write one through runContractAction.
	 */
	private byte contractMode;
	/**
	 * The step within modes 2 and 3; startContract resets it to 1.
	 */
	private byte contractStep;
	/**
	 * The portrait drawn on contract and info cards, set through setPortrait.
	 */
	private Image slotImage;
	/**
	 * Built by initContractCursor from the SaveData record count.
	 */
	private ListCursor contractCursor;
	/**
	 * The card bars built by initContractPanels, used by contract and info cards.
	 */
	private GradientPalette cardBottomBar;
	private GradientPalette cardTopBar;
	/**
	 * Created with the instance, unlike the other cursors; its two entries match the two videos in
	 * updateInfo.
	 */
	private ListCursor videoCursor = new ListCursor(2, 2);
}
