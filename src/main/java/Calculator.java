import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Calculator extends BaseCanvas {

	//// Fields ////

	private static final int[] ROW_YS = {26, 74, 122, 170};	// Y positions of the set-value screen rows

	private int cursor;				// Cursor position
	private int lastCursor;			// Key executed last
	
	private int scrollPage;			// Keypad scroll row
	private int scrollY;
	
	private boolean pausing;		// Flag to do the pause animation on softkey clicks

	private NumberField slotPanel;	// Set-value screen, handling memory slots
	private NumberField precisionPanel;	// Set-value screen, for precision setting
	private int screen;				// Current active screen
	private int previousScreen;		// Screen restored by the [Back] softkey
	
	private boolean inverted;		// Invert keys?
	private boolean showingError;	// Flag to show the error message
	
	private int base;				// Number base
	private int wordSizeMode;		// Integer word size
	private int precisionMode;		// Floating point / fixed point precision
	// Digit grouping as this screen set it. The next screen is built, and may change
	// NumberField.formatEnabled, before saveState runs.
	private boolean grouping = true;

	private int entryCount;					// Entry count
	private int[] opCodes = new int[5];		// Entry operator codes
	private int[] opPriorities = new int[5];// Entry operator priorities
	private int pendingOp;					// Pending operator (for "=" key)
	private CalcNumber pendingResult;
	
	private CalcNumber memory = CalcNumber.ZERO;			// Value in M
	private CalcNumber[] operands = new CalcNumber[6];		// Entry operands
	private CalcNumber[] memorySlots = new CalcNumber[4];	// Values in 4 memory slots
	private CalcNumber[] savedSlots = new CalcNumber[4];	// Cached memory slots (in the set-value screen)
	
	
	
	//// Resource images ////
	
	private Image displayImage;
	private Image buttonsImage;
	private Image labelsImage;
	private Image invertImage;
	private Image digitsImage;
	private Image basesImage;
	private Image modesImage;
	
	
	
	//// Commands ////
	
	private Command okCommand;		// [OK] softkey
	private Command cancelCommand;	// [Cancel] softkey
	private Command backCommand;	// [Back] softkey
	
	
	
	//// Constructor ////
	
	public Calculator() {
		// Load images
		loadImages();
		
		// Initialize
		screen = 0;
		base = 10;
		precisionMode = 0;
		wordSizeMode = 2;	// 16-bit
		CalcNumber.precisionMode = precisionMode;
		// Must agree with wordSizeMode 2 under the mapping in executeAction.
		CalcNumber.wordSize = 16;
		showingError = false;
		pausing = false;
		inverted = false;
		// Cursor 19 is the + key.
		cursor = 19;
		scrollPage = 0;
		scrollY = 0;
		for (int i = 0; i < 4; i++) {
			memorySlots[i] = CalcNumber.ZERO;
		}
		
		// Initialize the handler
		handler = new NumberField(1, false);
		// The handler, and the flags set by initFlags, must exist before loadState and
		// clearEntries run, since these write MenuState.itemSelected[2] and handler.freshInput[0].
		handler.yPos[0] = 2;
		
		// Initialize menus
		initFlags();
		
		// Load state from persistent storage
		loadState();
		
		// Clear the input
		clearEntries();
		
		// Initialize softkeys
		okCommand = new Command("Đồng ý", Command.OK, 1);
		cancelCommand = new Command("Hủy bỏ", Command.BACK, 1);
		backCommand = new Command("Trở lui", Command.BACK, 1);
	}
	private void loadImages() {
		try {
			System.gc();
			displayImage = Image.createImage("/display.png");
			buttonsImage = Image.createImage("/buttons.png");
			labelsImage = Image.createImage("/labels.png");
			invertImage = Image.createImage("/invert.png");
			digitsImage = Image.createImage("/sdigits.png");
			basesImage = Image.createImage("/bases.png");
			modesImage = Image.createImage("/modes.png");
		} catch (Exception e) { }
	}
	private static void initFlags() {
		// Initialize menu data
		MenuState.loadPopup("/menucalc.png", 3);
		MenuState.itemVisible = new boolean[3];
		MenuState.itemSelected = new boolean[3];
		
		// Set default flags: Use formatting
		MenuState.itemSelected[2] = true;
	}
	
	
	
	//// Paint ////
	
	private void drawDisplay(Graphics g) {
		// Draw the INV label
		g.setClip(6, 30, 33, 11);
		g.drawImage(modesImage, 6, -47, Graphics.TOP|Graphics.LEFT);
		
		// Draw current base (radix)
		int baseIndex = 0;
		switch (base) {
		case 2: baseIndex = 0; break;
		case 8: baseIndex = 1; break;
		case 10: baseIndex = 2; break;
		case 16: baseIndex = 3; break;
		}
		g.setClip(104, 31, 21, 8);
		// Base label frames are 8 px tall: base 16 is index 3, which shifts the image up by 24.
		// Any other base keeps index 0.
		g.drawImage(basesImage, 104, 31-(baseIndex<<3), Graphics.TOP|Graphics.LEFT);
		
		// Draw current modifier (word size / precision) mode
		int modifierIndex = wordSizeMode;
		if (base == 10) {
			// In base 10 the indicator shows precision frames 4..6; other bases show word-size
			// frames 0..3, each 11 px tall.
			modifierIndex = 4+precisionMode;
		}
		g.setClip(136, 30, 33, 11);
		g.drawImage(modesImage, 136, 30-modifierIndex*11, Graphics.TOP|Graphics.LEFT);
		
		// Draw the digit count
		g.setClip(65, 30, 29, 11);
		String value = handler.values[0];
		int digitCount = value.length(); 
		if (value.indexOf('.') >= 0) {
			--digitCount;	// Radix point alignment
		}
		// Reading charAt(0) requires handler.values[0] to be non-empty.
		if (value.charAt(0) == '-') {
			--digitCount;	// Minus sign alignment
		}
		// The count is drawn right to left from x = 89, 6 px apart, with 8 px glyph rows. For
		// "-12.5" the count is 3, drawn as one digit.
		for (int i = 89; digitCount > 0; i -= 6) {
			g.setClip(i, 31, 5, 8);
			g.drawImage(digitsImage, i, 31-(digitCount%10)*8, Graphics.TOP|Graphics.LEFT);
			digitCount /= 10;
		}
		
		// Draw the INV indicator
		g.setClip(0, 0, width, height);
		// These rectangles blank out the INV lamp while inversion is off, and the M lamp while
		// memory holds zero.
		if (!inverted) {
			g.setColor(16506345);	// #FBDDE9
			g.fillRect(8, 32, 7, 7);
		}
		
		// Draw memory indicator
		if (memory.compareTo(CalcNumber.ZERO) == 0) {
			g.setColor(13750428);	// #D1D09C
			g.fillRect(49, 31, 9, 9);
		}
	}
	
	private void drawInvertKeys(Graphics g) {
		// Draw the "inverse" keys
		int invertIndex = 0;
		
		int x = 122;
		int y = 101;
		
		// Draw the separator bar
		g.setColor(11324539);	// #ACCC7B
		g.drawLine(x-1, y-scrollY+1, x-1, y+10-scrollY);
		
		// Nine overlays, one per key with an inverse: cursors 16 and 17, then 27..29, then 30..33.
		// These are the same keys remapped in drawCursor.
		for (int i = 0; i < 9; i++) {
			if (i == 2) {
				// Next row
				x = 93;
				y = 151;
			}
			else if (i == 5) {
				// Next row
				x = 6;
				y = 176;
			}
			g.setClip(x, y-scrollY, 19, 13);
			g.drawImage(invertImage, x, y-scrollY-(invertIndex*13), Graphics.TOP|Graphics.LEFT);
			invertIndex++;
			x += 29;
		}
		g.setClip(0, 0, width, height);
	}
	
	private void drawCursor(Graphics g) {
		if (cursor < 0) {
			// Modify the contents of the display
			g.setColor(12302180);
			switch (cursor) {
			case -3:
				g.fillRect(4, 29, 37, 13);
				break;
			case -2:
				g.fillRect(101, 29, 27, 13);
				break;
			case -1:
				g.fillRect(133, 29, 39, 13);
				break;
			}
			return;
		}
		
		// Proceed with the cursor
		int col = cursor % 6;
		// Keys sit six per row in cells 29 px wide and 25 px tall. Cursor 19 gives col 1, row 3,
		// so x = 31 and y = 121 - scrollY. Negative cursors are the display items above the pad.
		int row = (cursor - col)/6;
		int x = 2 + 29*col;
		int y = 46 + 25*row - scrollY;
		int tx = 0;
		g.setClip(0, 0, width, height);
		
		// Draw highlight background when paused
		if (pausing) {
			tx = 1;
			g.setColor(3289650);
			g.drawLine(x+1, y, x+25, y);
			g.drawLine(x, y+1, x, y+21);
		}
		
		// Draw key groups
		if (cursor < 4) {			// Memory keys
			g.setColor(25332);	// #0062F4
		} else if (cursor < 6) {	// Clear keys
			g.setColor(14434115);	// #DC3F43
		} else if (cursor < 12) {	// Hex digit keys
			g.setColor(5280941);	// #5094AD
		} else if (cursor < 18) {	// Integer operator keys
			g.setColor(8695364);	// #84AE44
		} else if (cursor < 26) {	// Arithmetic keys
			g.setColor(10527819);	// #A0A44B
		} else if (cursor < 36) {	// Function keys
			g.setColor(10386607);	// #9E7CAF
		} else {					// Constant and memory slot keys
			g.setColor(13477144);	// #CDA518
		}
		
		// While pausing, the block moves up-left by 1 px and grows 2 px each way: 25x21 at (x+1,
		// y+1) instead of 23x19 at (x+2, y+2).
		g.fillRect(x+2-tx, y+2-tx, 23+(tx<<1), 19+(tx<<1));
		
		// Draw the keys
		int frameOffset = cursor;
		// Inverse labels are frames 42..50 of labelsImage: 27..33 move to 42..48, and 16, 17 move
		// to 49, 50. Frames are 13 px tall, as in the offset below.
		if (inverted) {
			// Map non-inverse key codes to inverse
			if (frameOffset == 16 || frameOffset == 17) {
				frameOffset += 33;
			}
			else if (frameOffset >= 27 && frameOffset <= 33) {
				frameOffset += 15;
			}
		}
		g.setClip(x+3+tx, y+5+tx, 20, 13);
		g.drawImage(labelsImage, x+3+tx, y+5+tx-frameOffset*13, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}
	
	private void drawScreen(Graphics g) {
		// Painting after releaseResources would reach null images; this guard skips it.
		if (destroyed) {
			return;
		}
		
		// Draw the images
		g.drawImage(displayImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		// Clips the scrolled keypad to y >= 44 so it never covers the display.
		g.setClip(0, 44, width, height-46+2);
		g.drawImage(buttonsImage, 0, displayImage.getHeight()-scrollY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, width, height);
		
		// Draw the background below the buttons if necessary
		if (height > 197 && scrollPage == 1) {
			g.setColor(165, 165, 75);
			g.drawRect(0, 195, width-1, height-196);	// Border
			g.setColor(209, 208, 156);
			g.fillRect(1, 195, width-2, height-195);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 195, 0, height-2);
		}
		
		// Draw the bottom border
		if (height == 197 || scrollPage == 1) {
			g.setColor(165, 165, 75);
			g.drawLine(0, height-1, width, height-1);
		}
		
		// Draw the handler fields
		if (showingError) {
			g.setClip(146, 8, 23, 11);
			g.drawImage(modesImage, 146, -80, Graphics.TOP|Graphics.LEFT);
		}
		else {
			handler.paintCells(g);
		}
		
		// Draw inverted keys if necessary
		if (inverted) {
			drawInvertKeys(g);
		}
		
		// Draw the cursor
		drawCursor(g);
		
		// Draw the other display indicators
		drawDisplay(g);
		
		// Draw menu if necessary
		if (MenuState.menuState > 0) {
			MenuState.drawMenu(g, width, height);
		}
		g.setClip(0, 0, width, height);
	}
	
	public final void paint(Graphics g) {
		switch (screen) {
		case 0:
			// Draw the calculator
			drawScreen(g);
			break;
		case 2:
			// Paint the calculator first and then the precision screen
			drawScreen(g);
		// Case 2 has no break on purpose: the calculator is painted first, then super.paint draws
		// the precision panel over it.
		default:
			super.paint(g);
		}
	}
	
	protected final void paintContent(Graphics g) {
		switch (screen) {
		case 1:
			// Draw set-value screen
			int slotY;
			int slotX = slotPanel.xPos[0]-1;
			int slotXOffset = 0;
			for (int i = 0; i < 4; i++) {
				slotY = ROW_YS[i];
				g.setClip(slotX, slotY-24, 27, 23);
				if (slotPanel.selected == i) {
					// Paint background
					g.setColor(14923548);	// #E3B71C
					g.fillRect(slotX+1, slotY-23, 25, 21);
					g.setColor(7228928);	// #6E4E00
					g.drawRect(slotX, slotY-24, 26, 22);
					// Paint label
					g.setClip(slotX+4, slotY-18, 20, 12);
					// Label frames 38..41 belong to the memory-slot keys, the same frames
					// drawCursor uses for cursors 38..41.
					g.drawImage(labelsImage, slotX+3, slotY-19-((i+38)*13), Graphics.TOP|Graphics.LEFT);
				}
				else {
					// Draw label, with offset
					g.drawImage(buttonsImage, slotX-60-slotXOffset, slotY-176, Graphics.TOP|Graphics.LEFT);
				}
				slotXOffset += 29;
			}
			g.setClip(0, 0, width, height);
			
			// Draw stored number display
			slotPanel.paintCells(g);
			break;
		case 2:
			// Draw accuracy selection
			Font fn = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			g.setFont(fn);
			g.setColor(0x000000);
			g.drawString("Độ chính xác:", precisionPanel.xPos[0], precisionPanel.yPos[0]-fn.getHeight()-2, Graphics.TOP|Graphics.LEFT);
						
			// Draw accuracy selection value
			precisionPanel.paintCells(g);
			break;
		}
	}
	
	
	
	//// Input handling ////
	
	protected final void sendChar(int ch) {
		switch (screen) {
		case 0:
			// Calculation screen
			handler.appendDigit((char)ch, base);
			lastCursor = 0;		// Typed digits end any operator sequence
			break;
		case 1:
			// Slots setting screen
			slotPanel.appendDigit((char)ch, 10);
			break;
		case 2:
			// Precision screen
			precisionPanel.appendDigit((char)ch, 10);
			break;
		}
	}
	
	protected final void onNavigate(int direction) {
		switch (screen) {
		case 0:
			// Calculation screen
			switch (direction) {
			case 0:		// Left
				if (cursor == -4) {
					handler.shiftLeft();
					return;
				}
				// On -4 left and right scroll the field content. Left from -3 stops at -4 only
				// when the field needs scrolling, otherwise it wraps to the last key.
				if (cursor == -3 && !handler.needsScroll(0)) {
					cursor = 41;
				} else {
					--cursor;
				}
				break;
			case 1:		// Right
				if (cursor == -4) {
					handler.shiftRight();
					return;
				}
				if (cursor >= 41) {
					cursor = -4;
					if (!handler.needsScroll(0)) {
						cursor++;
					}
				} else cursor++;
				break;
			case 2:		// Up
				// Up from keys 0..1, 2..3 and 4..5 reaches the display items -3, -2 and -1 above
				// them. focusedIndex is 0 only while the cursor rests on the input field (-4).
				handler.focusedIndex = -1;
				if (cursor == -4) {
					cursor = 41;
				}
				else if (cursor >= -3 && cursor <= -1) {
					if (handler.needsScroll(0)) {
						cursor = -4;
						handler.focusedIndex = 0;
					} else {
						cursor = 41;
					}
				}
				else if (cursor < 2) cursor = -3;
				else if (cursor < 4) cursor = -2;
				else if (cursor < 6) cursor = -1;
				else cursor -= 6;
				break;
			case 3:		// Down
				handler.focusedIndex = -1;
				// Down reverses this: -3, -2 and -1 land on keys 0, 3 and 5, and stepping past the
				// last row wraps to the top.
				if (cursor == -4) {
					cursor = -3;
				} else if (cursor == -3) cursor = 0;
				else if (cursor == -2) cursor = 3;
				else if (cursor == -1) cursor = 5;
				else {
					cursor += 6;
					if (cursor >= 42) {
						if (handler.needsScroll(0)) {
							cursor = -4;
							handler.focusedIndex = 0;
						} else {
							cursor = -3;
						}
					}
				}
				break;
			default:
				return;
			}
			updateScroll();
			break;
		case 1:
			// Slot entry screen
			switch (direction) {
			case 1:
				slotPanel.shiftRight();
				break;
			case 0:
				slotPanel.shiftLeft();
				break;
			case 2:
				slotPanel.selectPrev();
				break;
			case 3:
				slotPanel.selectNext();
				break;
			}
			break;
		case 2:
			// Precision screen
			switch (direction) {
			case 1:
				precisionPanel.shiftRight();
				break;
			case 0:
				precisionPanel.shiftLeft();
				break;
			case 2:
				precisionPanel.selectPrev();
				break;
			case 3:
				precisionPanel.selectNext();
				break;
			}
			break;
		}
	}
	
	protected final void sendClear() {
		switch (screen) {
		case 0:
			handler.backspace(base);
			break;
		case 1:
			slotPanel.backspace(10);
			break;
		case 2:
			precisionPanel.backspace(10);
			break;
		}
	}
	
	protected final void onSelect() {
		if (screen <= 0) {
			// The highlight is flashed before executeAction, so it shows even when a calculation
			// is slow. Any exception or OutOfMemoryError clears the entry stack and shows the
			// error mark.
			flashRepaint();
			try {
				executeAction();
			} catch (OutOfMemoryError e) {
				showError();
			} catch (Exception e) {
				showError();
			}
		}
	}
	
	protected final void onOptionChosen() {
		if (MenuState.menuSelection <= 1) {
			// Set-value screen
			removeCommand(menuCommand);
			removeCommand(optionCommand);
			addCommand(okCommand);
			addCommand(cancelCommand);
			
			// Menu selection 0 opens the slot screen (1) and selection 1 the precision screen (2);
			// higher selections toggle formatting instead.
			screen = MenuState.menuSelection+1;
			if (screen == 1) {
				// Configure panel height
				panelHeight = height;
				title = "";
				
				// Create the slot panel
				slotPanel = new NumberField(4, true);
				slotPanel.rowHeight = 20;
				slotPanel.yPos = null;
				System.gc();
				// yPos now refers to the static ROW_YS array itself, so any write through
				// slotPanel.yPos changes it for every later slot panel.
				slotPanel.yPos = ROW_YS;
				slotPanel.color = 0x166CB4;
				for (int i = 0; i < 4; i++) {
					// Centres the 168 px slot area: a 176 px wide screen gives x = 4.
					slotPanel.xPos[i] = (width-168)/2;
					slotPanel.widths[i] = 166;
					// savedSlots holds the values restored when the screen is cancelled.
					savedSlots[i] = memorySlots[i];
					slotPanel.freshInput[i] = false;
					slotPanel.values[i] = memorySlots[i].toString();
				}
				
				// Format the values
				slotPanel.reformat(10);
				for (int i = 0; i < 4; i++) {
					slotPanel.updateScroll(i);
				}
			} else {
				// Configure panel height
				panelHeight = 78;
				title = "Độ Chính Xác";
				
				// Create the precision panel
				precisionPanel = new NumberField(1, true);
				precisionPanel.xPos[0] = (width-164)/2;
				precisionPanel.yPos[0] = height-30;
				precisionPanel.widths[0] = 162;
				precisionPanel.maxValues[0] = 10;
				precisionPanel.values[0] = String.valueOf(CalcNumber.precision.byteValue());
				precisionPanel.reformat(10);
			}
		}
		else {
			// Toggle number formatting
			MenuState.itemSelected[2] = !MenuState.itemSelected[2];
			NumberField.formatEnabled = grouping = MenuState.itemSelected[2];
			handler.reformat(base);
		}
	}
	
	protected final void onCommand(Command command) {
		if (command != okCommand && command != cancelCommand) {
			if (command == backCommand) {
				// Reload images
				try {
					buttonsImage = null;
					System.gc();
					displayImage = Image.createImage("/display.png");
					buttonsImage = Image.createImage("/buttons.png");
				} catch (Exception e) { }
				
				// Remove the "back" softkey
				removeCommand(backCommand);
				addCommand(menuCommand);
				addCommand(optionCommand);
				
				// Return to the previous screen
				screen = previousScreen;
			}
			return;
		}
		
		switch (screen) {
		case 1:		// Setting up slots
			if (command == okCommand) {
				for (int i = 0; i < 4; i++) {
					memorySlots[i] = new CalcNumber(slotPanel.values[i]);
				}
			}
			else {
				for (int i = 0; i < 4; i++) {
					memorySlots[i] = savedSlots[i];
				}
			}
			slotPanel.releaseBuffers();
			slotPanel = null;
			System.gc();
			break;
		case 2:		// Setting up accuracy
			if (command == okCommand) {
				// Validate the selected precision
				CalcNumber prec = new CalcNumber(precisionPanel.values[0]);
				if (prec.compareTo(CalcNumber.ZERO) <= 0) {
					prec = CalcNumber.MIN_PRECISION;
				}
				else if (prec.compareTo(CalcNumber.MAX_PRECISION) > 0) {
					prec = CalcNumber.MAX_PRECISION;
				}
				// Assign to the CalcNumber module
				CalcNumber.setPrecision(prec.intValue());
			}
			precisionPanel.releaseBuffers();
			precisionPanel = null;
			System.gc();
			break;
		}
		
		// Remove the OK / Cancel softkeys
		removeCommand(okCommand);
		removeCommand(cancelCommand);
		addCommand(menuCommand);
		addCommand(optionCommand);
		
		// Return to calculation screen
		screen = 0;
		title = "";
	}
	
	protected final void releaseResources() {
		// Release module images and objects
		opCodes = null;
		opPriorities = null;
		savedSlots = null;
		memorySlots = null;
		operands = null;
		
		digitsImage = null;
		invertImage = null;
		labelsImage = null;
		buttonsImage = null;
		displayImage = null;
		modesImage = null;
		basesImage = null;
		
		backCommand = null;
		cancelCommand = null;
		okCommand = null;
		
		precisionPanel = null;
		slotPanel = null;
	}
	
	
	
	//// Logic handling ////
	
	private void showError() {
			showingError = true;
			clearEntries();
	}
	
	private void updateScroll() {
		int reqStart = 0;
		if ((reqStart = cursor) < 0) reqStart = 0;
		reqStart += 1;
		
		// This is the 1-based key row: cursor 19 gives reqStart 20, three full rows plus a
		// remainder, so row 4.
		int row = (reqStart - (reqStart % 6))/6;	// Required key row
		int subrow = reqStart % 6;
		if (subrow > 0) row++;
		
		// With cursors -4..41 scrollPage stays 0 or 1. Reaching the last key row (36..41, row 7)
		// scrolls the pad up one 25 px row. Reaching the top row (0..5 or any display cursor, row
		// 1) scrolls back. Rows 2..6 keep the current offset.
		if (row == scrollPage) --scrollPage;
		else if (row < scrollPage) scrollPage -= (scrollPage-row);
		else if ((row -= 6) > scrollPage) scrollPage += (row-scrollPage);
		
		scrollY = scrollPage * 25;
	}
	
	private boolean isBinaryOperator() {
		// Tells whether the previous key was a binary operator, so pushOperator replaces that
		// operator instead of pushing the display value again. NOT (15) is unary; xʸ (29) is
		// binary.
		if ((lastCursor >= 12 && lastCursor <= 17 && lastCursor != 15) || (lastCursor >= 19 && lastCursor <= 22)
				|| lastCursor == 29) {
			return true;
		}
		return false;
	}
		
	private void clearEntries() {
		entryCount = 0;
		for (int i = 0; i < 5; i++) {
			opCodes[i] = -1;
			opPriorities[i] = -1;
		}
		handler.freshInput[0] = true;
	}
	
	private void showValue(CalcNumber n, boolean fresh) {
		handler.setValue(0, n.toBase(base).toString(), base);
		handler.freshInput[0] = fresh;
	}
	
	private void pushOperator(int opCode) {
		int priority = 0;
		// Higher numbers bind tighter: OR/XOR 0, AND 1, + and - 2, multiply, divide, div, mod and
		// shifts 3, power and root 4. Codes above 12 fall back to 0.
		if (opCode <= 1) {
			priority = 0;
		}
		else if (opCode == 2) {
			priority = 1;
		}
		else if (opCode <= 4) {
			priority = 2;
		}
		else if (opCode <= 10) {
			priority = 3;
		}
		else if (opCode <= 12) {
			priority = 4;
		}
		
		// Stored priorities only rise from bottom to top, because every later push first pops all
		// operators of equal or higher priority. With levels 0..4 at most five operators are held,
		// plus one extra right operand in operands.
		if (entryCount == 0) {
			// Just assign and push to the first operator
			opCodes[entryCount] = opCode;
			opPriorities[entryCount] = priority;
			operands[entryCount++] = new CalcNumber(handler.values[0], base).toBase(10);
		}
		else {
			if (isBinaryOperator()) {
				// Change the binary operator to the new value: drop it, so its left operand is
				// the right operand again, and push the new one with its own priority
				// [operand] [op] [op2] -> [operand] [op2]
				--entryCount;
			}
			else {
				// [operand] [op] [operand2] [op2] -> ...
				operands[entryCount] = new CalcNumber(handler.values[0], base).toBase(10);
			}
			// Perform operators that have higher priorities first!
			// Example: 2 + 3 * 4 then + reduces * (3 >= 2) and then + (2 >= 2), leaving 14 at
			// operands[entryCount] for display.
			reduceStack(priority);
			
			// Show calculation results and push a new operator
			showValue(operands[entryCount], true);
			opCodes[entryCount] = opCode;
			opPriorities[entryCount++] = priority;				
		}
		
		// Restart entry
		handler.freshInput[0] = true;
	}
	
	private CalcNumber applyOperator(CalcNumber a, CalcNumber b, int opCode) {
		CalcNumber c = CalcNumber.ZERO;
		switch (opCode) {
		case 0:		// OR
			c = a.or(b);
			break;
		case 1:		// XOR
			c = a.xor(b);
			break;
		case 2:		// AND
			c = a.and(b);
			break;
		case 3:		// Add
			c = a.add(b);
			break;
		case 4:		// Subtract
			c = a.subtract(b);
			break;
		case 5:		// Multiply
			c = a.multiply(b);
			break;
		case 6:		// Divide
			c = a.divide(b);
			break;
		case 7:		// Integer division
			c = a.integerDivide(b, new CalcNumber());
			break;
		case 8:		// Modulo
			c = a.mod(b);
			break;
		case 9:		// Shift left
			// Shifts act on the value in the display base and are truncated before returning to
			// base 10, the base operands are stored in.
			c = a.toBase(base).shiftLeft(b.intValue()).truncate().toBase(10);
			break;
		case 10:	// Shift right
			c = a.toBase(base).shiftRight(b.intValue()).truncate().toBase(10);
			break;
		case 11:	// X^Y
			c = a.power(b);
			break;
		case 12:	// Yth root of X
			c = a.root(b);
			break;
		}
		return c;
	}
	private void reduceStack(int priority) {
		if (entryCount == 0) {
			return;
		}

		// Perform operators with priority >= #priority first
		int top = entryCount - 1;
		pendingResult = null;
		System.gc();
		int opPriority;
		int curPriority = opPriority = opPriorities[top];		
		while (entryCount > 0 && opPriority >= priority) {
			CalcNumber left = operands[entryCount-1];
			CalcNumber right = operands[entryCount];
			
			// Calculate!
			--entryCount;
			operands[entryCount] = applyOperator(left, right, opCodes[entryCount]);
			
			// Save the pending operator to be used later if the "=" key is pressed
			if (entryCount > 0) {
				opPriority = opPriorities[entryCount-1];
				if (opPriority != curPriority && pendingResult == null) {
					pendingOp = opCodes[entryCount-1];
					pendingResult = operands[entryCount].copy();
				}
			}
		}
		
		// If the stack hadn't been completely cleared (partial reduction required)
		// Save the pending operator
		if (priority > 0) {
			pendingOp = opCodes[entryCount];
			pendingResult = operands[entryCount].copy();
		}
		
		// If reduction has cleared the stack totally, save the pending operator
		if (pendingResult == null) {
			// This makes repeated "=" work: with 2 + 3 =, the stack empties, pendingOp becomes +
			// and pendingResult 3, so a second = in finishEntry gives 5 + 3 = 8.
			pendingOp = opCodes[top];
			pendingResult = operands[top+1].copy();
		}
	}
	private void finishEntry() {
		// An empty stack with a pending operator and no number typed since means = was pressed
		// again, so the operator is reapplied to the last result. A typed number is the result.
		if (entryCount == 0 && pendingResult != null && handler.freshInput[0]) {
			// Apply pending operator
			operands[0] = applyOperator(operands[0], pendingResult, pendingOp);
		}
		else {
			// Calculate the operands using stored operators
			operands[entryCount] = new CalcNumber(handler.values[0], base);
			reduceStack(0);
		}
		// Show result
		showValue(operands[0], true);
		clearEntries();
	}
	private void executeAction() {
		String value = handler.values[0];
				
		switch (cursor) {
		case -3:
			// Invert
			inverted = !inverted;
			break;
		case -2:
			// Base (radix)
			// Cycles through 2 -> 8 -> 10 -> 16 -> 2...
			CalcNumber c = new CalcNumber(value, base);
			// The display was parsed with the old base above; changing base first would reread it
			// in the new radix.
			if (base == 2) base = 8;
			else if (base == 8) base = 10;
			else if (base == 10) base = 16;
			else if (base == 16) base = 2;
			showValue(c.toBase(base).truncate(), true);
			break;
		case -1:
			// Word size (integer mode) / Precision (floating point mode)
			if (base == 10) {
				// Floating point mode: Precision
				precisionMode = (precisionMode < 2 ? precisionMode+1 : 0);
				CalcNumber.precisionMode = precisionMode;
			}
			else {
				// Word size
				// [64-bit] -> [32-bit] -> [16-bit] -> [8-bit] -> ...
				wordSizeMode = (wordSizeMode >= 3 ? 0 : wordSizeMode+1);
				switch (wordSizeMode) {
				case 0: CalcNumber.wordSize = 64; break;
				case 1: CalcNumber.wordSize = 32; break;
				case 2: CalcNumber.wordSize = 16; break;
				case 3: CalcNumber.wordSize = 8; break;
				}
				
				// Cutoff bit excess of the value
				showValue(new CalcNumber(value, base).truncate(), true);
			}
			break;
		case 0:
			// MC
			memory = CalcNumber.ZERO;
			break;
		case 1:
			// MR
			showValue(memory, true);
			break;
		case 2:
			// MS
			memory = new CalcNumber(value, base);
			memory = memory.toBase(10);
			handler.freshInput[0] = true;
			break;
		case 3:
			// M+
			c = new CalcNumber(value, base);
			memory = memory.add(c.toBase(10));
			handler.freshInput[0] = true;
			break;
		case 4:
			// Clear entry
			showValue(CalcNumber.ZERO, true);
			break;
		case 5:
			// Clear all
			showValue(CalcNumber.ZERO, true);
			clearEntries();
			// clearEntries keeps pendingResult so = can repeat after a result; only Clear all
			// drops it.
			pendingResult = null;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// Hex digits A-F
			handler.appendDigit((char)(cursor+59), base);
			break;
		case 12:
			// AND
			pushOperator(2);
			break;
		case 13:
			// OR
			pushOperator(0);
			break;
		case 14:
			// XOR
			pushOperator(1);
			break;
		case 15:
			// NOT
			c = new CalcNumber(value, base);
			showValue(c.not().truncate(), true);
			break;
		case 16:
			// Modulo / integer division
			if (inverted) pushOperator(7);
			else pushOperator(8);
			break;
		case 17:
			// Shift left / right
			if (inverted) pushOperator(10);
			else pushOperator(9);
			break;
		case 18:
			// Pos/Neg
			handler.toggleSign(base);
			break;
		case 19:
			// +
			pushOperator(3);
			break;
		case 20:
			// -
			pushOperator(4);
			break;
		case 21:
			// *
			pushOperator(5);
			break;
		case 22:
			// /
			pushOperator(6);
			break;
		case 23:
			// =
			finishEntry();
			break;
		case 24:
			// Integer part
			if (base != 10) break;
			c = new CalcNumber(value, base);
			showValue(c.truncate(), true);
			break;
		case 25:
			// Radix point
			if (base == 10) handler.addDecimalPoint();
			break;
		case 26:
			// Reciprocal
			c = new CalcNumber(value, base);
			showValue(c.toBase(10).reciprocal(), true);
			break;
		case 27:
			// Square root / square
			c = new CalcNumber(value, base);
			if (inverted) {
				CalcNumber decimal = c.toBase(10);
				showValue(decimal.multiply(decimal), true);
			}
			else showValue(c.toBase(10).sqrt(), true);
			break;
		case 28:
			// Cube root / cube
			c = new CalcNumber(value, base);
			if (inverted) {
				showValue(c.toBase(10).integerPower(3), true);
			}
			else showValue(c.toBase(10).cbrt(), true);
			break;
		case 29:
			// X^Y / Yth root of X
			if (inverted) pushOperator(12);
			else pushOperator(11);
			break;
		case 30:
			// Sine / arcsine
			if (base != 10) break;
			c = new CalcNumber(value, base);
			if (inverted) showValue(c.asin(), true);
			else showValue(c.sin(), true);
			break;
		case 31:
			// Cosine / arccosine
			if (base != 10) break;
			c = new CalcNumber(value, base);
			if (inverted) showValue(c.acos(), true);
			else showValue(c.cos(), true);
			break;
		case 32:
			// Tangent / arctangent
			if (base != 10) break;
			c = new CalcNumber(value, base);
			if (inverted) showValue(c.atan(), true);
			else showValue(c.tan(), true);
			break;
		case 33:
			// Natural logarithm / exponential
			c = new CalcNumber(value, base);
			if (inverted) showValue(c.toBase(10).exp(), true);
			else showValue(c.toBase(10).ln(), true);
			break;
		case 34:
			// Logarithm
			c = new CalcNumber(value, base);
			showValue(c.toBase(10).log(), true);
			break;
		case 35:
			// Factorial
			c = new CalcNumber(value, base);
			showValue(c.toBase(10).factorial(), true);
			break;
		case 36:
			// Pi
			if (base != 10) break;
			showValue(CalcNumber.PI, true);
			break;
		case 37:
			// e
			if (base != 10) break;
			showValue(CalcNumber.E, true);
			break;
		case 38:
		case 39:
		case 40:
		case 41:
			// Memory slots
			value = memorySlots[cursor-38].toString();
			if (base != 10 && value.indexOf('.') != -1) break;	// Fractions are shown in base 10 only
			showValue(memorySlots[cursor-38], true);
			break;
		}
		
		// Remember the cursor position
		lastCursor = cursor;
		System.gc();
	}
	
	private void flashRepaint() {
		// Repaint
		pausing = true;
		// serviceRepaints forces the highlighted frame out before the 20 ms sleep. Without it the
		// two repaint requests could merge and the highlight would never show.
		repaint();
		serviceRepaints();
		
		// Pause
		try {
			Thread.sleep(20);
		} catch (Exception e) { }
		
		// Repaint again to cancel highlight
		pausing = false;
		repaint();
	}
	
	protected final void keyPressed(int keyCode) {
		System.gc();
		// Clear the error message
		showingError = false;
		
		// Handle other keys
		switch (keyCode) {
		case Canvas.KEY_POUND:
			if (MenuState.menuState != 0 || screen != 0) {
				if (MenuState.menuState == 0 && screen == 1) {
					slotPanel.toggleSign(10);
				}
				break;
			} 
			// Each # press steps through + - * /, wrapping from 22 back to 19; from any other key
			// it starts at +.
			if (cursor >= 19 && cursor <= 22) {
				// Rotate around the 4 keys
				cursor = (cursor < 22 ? cursor+1 : 19);
			}
			else cursor = 19;
			// pushOperator runs before lastCursor is updated, so isBinaryOperator sees the
			// previous key and repeated # presses replace the pending operator rather than pushing
			// the display again. Cursors 19..22 give opcodes 3..6, e.g. 21-16 = 5 (multiply). A
			// failed reduction shows the error mark, as the = key does.
			flashRepaint();
			try {
				pushOperator(cursor-16);	// +, -, *, /
			} catch (OutOfMemoryError e) {
				showError();
			} catch (Exception e) {
				showError();
			}
			
			// Remember the operator key
			lastCursor = cursor;
			break;
		case Canvas.KEY_STAR:
			if (MenuState.menuState != 0 || screen == 2) break;
			if (screen == 0) {
				if (base == 10) handler.addDecimalPoint();
			} else {
				slotPanel.addDecimalPoint();
			}
			break;
		case -10:
			// [=] key
			if (MenuState.menuState != 0 || screen != 0) break;
			lastCursor = 23; cursor = lastCursor;
			flashRepaint();
			try {
				finishEntry();
			} catch (OutOfMemoryError e) {
				showError();
			} catch (Exception e) {
				showError();
			}
			break;
		default:
			super.keyPressed(keyCode);
			break;
		}
		repaint();
	}
	
	public final void saveState() {
		try {
			// createIfNecessary is false, so only an existing store is written. Any failure,
			// including a missing store or a missing record 1, is swallowed and nothing is saved;
			// the store is closed either way.
			Main.recordStore = RecordStore.openRecordStore("Calculator2", false);
			
			// Assemble data
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			
			// - Accuracy
			baOut.write(CalcNumber.precision.byteValue());
			
			// - Formatting
			baOut.write(grouping ? 1: 0);
			
			// - Memory values
			memory.writeTo(baOut);
			for (int i = 0; i < 4; i++) {
				memorySlots[i].writeTo(baOut);
			}
			
			// Store data
			byte[] storedData = baOut.toByteArray();
			// Record 1 is always overwritten; loadState reads the same record in the same field
			// order.
			Main.recordStore.setRecord(1, storedData, 0, storedData.length);
			
			baOut.close();
		} catch (Exception e) {
		} finally {
			Main.closeStore();
		}
	}
	private void loadState() {
		try {
			Main.recordStore = RecordStore.openRecordStore("Calculator2", false);
			
			// Read data
			byte[] storedValues = Main.recordStore.getRecord(1);
			if (storedValues == null) {
				return;
			}
			int offset = 0;
			
			// - Accuracy level
			CalcNumber.setPrecision(storedValues[offset++]);
			
			// - Use formatting
			MenuState.itemSelected[2] = NumberField.formatEnabled = grouping = storedValues[offset++] != 0;
			
			// - Memory values: M first (Variable width)
			memory = new CalcNumber(storedValues, offset);
			// Each stored number spans a 3-byte header plus 4 bytes per unit counted by its third
			// byte, so a third byte of 5 advances offset by 3+20 = 23. Field order must match
			// saveState: precision, formatting flag, M, then the four slots.
			offset += 3+(storedValues[offset+2]<<2);
			
			// - Memory values: Each memory will be of variable width
			for (int i = 0; i < 4; i++) {
				memorySlots[i] = new CalcNumber(storedValues, offset);
				// The same stride applies to each slot, so a wrong count misaligns every slot
				// after it.
				offset += 3+(storedValues[offset+2]<<2);
			}
		} catch (Exception e) {
		} finally {
			Main.closeStore();
		}
	}
}
