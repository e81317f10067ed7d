import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen state machine: main menu, dialogs, logo splash, name slots and the score flow. The
 * value of state chooses both input handling in update() and drawing in paint().
 */
public final class MainScreen extends BaseScreen
{
	// ---- members ----------------------------------------------------------

	private int state;
	private int flags;							// this screen's drawing and phase bits
	private Image imgSplash;						// background/logo
	private int timer;
	private SplashAnimation splash;					// logo animation
	private int nextState;							// state 15 only
	private int subState;							// state 15 only
	private int submitResult;						// result of score submission

	// ---- implementation ----------------------------------------------------

	public MainScreen(Navigator navigator)
	{
		// init base class
		super(navigator);
	}

	public final void start(int phase, int hint)
	{
		// Any nonzero hint shows the working hint.
		requestPhase(phase, hint != 0);
	}

	public final boolean update() throws IOException
	{
		// update menu or banner according to update flags
		if ((flags & 4) != 0)
		{
			if (menu.handleKeys() == 1)
				panelFlags |= 1;
		}
		else if ((flags & 8) != 0 || (flags & 2) != 0 && (panelFlags & 2) != 0)
			banner.scroll();

		// buttons
		boolean keyPress = isKeyDown(16);
		// 1 is treated as confirm (like a key press), 2 as the alternate button, 0 as none.
		int buttonAction = readKey();

		// handle user interaction
		switch (state)
		{
			case 0:
			{
				// main menu
				if (!keyPress && buttonAction != 1)
					return true;

				// get selected item
				int item = menu.getSelected();

				// handle resume game
				if (savedState != null)
				{
					// With resume data, row 0 resumes and the other rows shift down by one.
					if (item == 0)
					{
						navigator.switchTo(0, 3, 0);
						return true;
					}

					// skip other main menu items by 1
					item--;
				}

				// pick clicked item
				switch (item)
				{
					case 0:
						if (savedState == null)
							// start game
							navigator.switchTo(0, 2, 0);
						else
						{
							// ask: discard resume data
							showPanel(-1, 20, 320, 352, null, labels[22]);

							// align info to center
							int baseHeight = availableHeight();
							int bannerHeight = banner.measureHeight();
							int delta;

							// Half the spare height goes above the banner to center it. With
							// baseHeight 300 and banner 200, panelY grows by 50 and panelHeight
							// shrinks by 100.
							if ((delta = baseHeight - bannerHeight) > 0)
							{
								panelY += delta >> 1;
								panelHeight -= delta;

								banner.y += delta >> 1;
							}

							// show buttons
							setButtons(4, 5);

							// set active state
							state = 5;
							flags = 3;
						}
						return true;
					case 1:
					{
						buildOptionsMenu();

						int panelHeight1;
						// Bottom-aligns the panel at y 377. A 200 px panel starts at 177.
						showPanel(-1, 377 - (panelHeight1 = measurePanel(menu.getViewHeight(), true)),
									320, panelHeight1, labels[10], null);

						// menu is now embedded in panel
						menu.top = contentTop();

						// set active state
						state = 2;
						flags = 3;
						return true;
					}
					case 2:
						showScore();
						return true;
					case 3:
						buildHighScoreList();
						return true;
					case 4:
						// Set before buildSlotMenu, which preserves this bit.
						flags |= 0x10000;
						buildSlotMenu();
						return true;
					case 5:
					{
						showPanel(-1, 20, 320, 352, labels[2], labels[56]);

						// align info to top
						int baseHeight = availableHeight();
						int bannerHeight = banner.measureHeight();
						int delta;

						// Unlike the centered dialogs, the whole spare height is added, so the
						// text stays at the top.
						if ((delta = baseHeight - bannerHeight) > 0)
						{
							panelY += delta;
							panelHeight -= delta;

							banner.y += delta;
						}

						// show buttons
						setButtons(2, -1);

						// set active state
						state = 1;
						flags = 3;
						return true;
					}
					case 6:
					{
						showPanel(-1, 20, 320, 352, labels[5], labels[55]);

						// align info to top
						int baseHeight = availableHeight();
						int bannerHeight = banner.measureHeight();
						int delta;

						if ((delta = baseHeight - bannerHeight) > 0)
						{
							panelY += delta;
							panelHeight -= delta;

							banner.y += delta;
						}

						// show buttons
						setButtons(2, -1);

						// set active state
						state = 3;
						flags = 3;
						return true;
					}
					case 7:
					{
						showPanel(-1, 20, 320, 352, null, labels[16]);

						// align info to center
						int baseHeight = availableHeight();
						int bannerHeight = banner.measureHeight();
						int delta;

						if ((delta = baseHeight - bannerHeight) > 0)
						{
							panelY += delta >> 1;
							panelHeight -= delta;

							banner.y += delta >> 1;
						}

						// show buttons
						setButtons(4, 5);

						// set active state
						state = 4;
						flags = 3;
						return true;
					}
					default:
						return true;
				}
			}
			case 1:
				if (buttonAction != 1 && !keyPress)
					return true;

				buildMenu(5);
				return true;
			case 2:
				if (!keyPress && buttonAction != 1)
				{
					updateOptions();
					return true;
				}

				buildMenu(1);
				return true;
			case 3:
				if (buttonAction != 1 && !keyPress)
					return true;

				buildMenu(6);
				return true;
			case 4:
				if (buttonAction != 1 && !keyPress)
				{
					// back to main menu
					if (buttonAction == 2)
						buildMenu(7);
					return true;
				}
				// This is the only path where update() returns false.
				return false;
			case 5:
				if (buttonAction != 1 && !keyPress)
				{
					// back to main menu
					if (buttonAction == 2)
						buildMenu(0);
					return true;
				}

				// discard resume data and start game
				savedState = null;
				navigator.switchTo(0, 2, 0);
				return true;
			case 6:
				// logo slide in
				if ((flags & 1) != 0)
				{
					if (updateSlide() == 0)
					{
						// add some pause time
						timer = 25;

						// switch to next phase
						flags = (flags & ~1) | 2;
					}

					return true;
				}

				if ((flags & 2) != 0)
				{
					if (--timer == 0)
					{
						// slide logo out
						flags = (flags & ~2) | 4;

						slideCount = 0;
						// The slide-out ends once the logo's top edge passes y 416.
						slideTarget = 416 + imgSplash.getHeight();
					}

					return true;
				}

				if ((flags & 4) != 0)
				{
					updateSlide();

					if (slideY - imgSplash.getHeight() >= 416)
					{
						// reload splash
						imgSplash = Image.createImage("/gfx_352x416/splash.png");

						int width = imgSplash.getWidth();
						int height = imgSplash.getHeight();

						// convert image to pixels
						int[] source = new int[width * height];
						// Pixels are copied out before the image is dropped, so SplashAnimation
						// works from the array alone.
						imgSplash.getRGB(source, 0, width, 0, 0, width, height);

						// free memory
						imgSplash = null;
						// The image is released before the animation allocates its buffers.
						System.gc();

						// create splash
						splash = new SplashAnimation();
						splash.init(source, width, height, 0, 5);

						// start animating
						state = 7;
						flags = 1;
						return true;
					}
				}
				return true;
			case 7:
				// wait till animation is completed
				if ((flags & 1) != 0)
				{
					// A step result of 100 means the animation has finished.
					if (splash.step() == 100)
					{
						flags = (flags & ~1) | 2;

						// add some pause time
						timer = 25;
					}

					return true;
				}

				if (--timer == 0)
				{
					// free animation
					splash = null;
					System.gc();

					// reload background image
					imgSplash = Image.createImage("/gfx_352x416/splash.png");

					showPanel(-1, 20, 320, 352, null, labels[15]);

					// align info to center
					int baseHeight = availableHeight();
					int bannerHeight = banner.measureHeight();
					int delta;

					if ((delta = baseHeight - bannerHeight) > 0)
					{
						panelY += delta >> 1;
						panelHeight -= delta;

						banner.y += delta >> 1;
					}

					// show buttons
					setButtons(4, 5);

					// set active state
					state = 8;
					flags = 3;
				}
				return true;
			case 8:
				if (buttonAction == 0 && !keyPress)
					return true;

				// A plain key press with no button gives false.
				soundOn = buttonAction == 1;
				buildSlotMenu();
				return true;
			case 9:
				// slot list: update right button on selection change
				if ((menu.events & 1) != 0)
					setButtons(2, names[menu.getSelected()] != null ? 7 : -1);

				if (buttonAction != 1 && !keyPress)
				{
					if (buttonAction == 2)
					{
						// ask for clearing the slot
						showPanel(-1, 20, 320, 352, null, labels[20]);

						// align info to center
						int baseHeight = availableHeight();
						int bannerHeight = banner.measureHeight();
						int delta;

						if ((delta = baseHeight - bannerHeight) > 0)
						{
							panelY += delta >> 1;
							panelHeight -= delta;

							banner.y += delta >> 1;
						}

						// show buttons
						setButtons(4, 5);

						// set active state
						state = 11;
						flags = 3;
					}
					return true;
				}

				// Bit 0x10000 is set only when the slot list is opened from main menu item 4, and
				// buildSlotMenu keeps it.
				if ((flags & 0x10000) != 0)
				{
					// same slot selected again: back to main menu
					if (selectedIndex == menu.getSelected())
					{
						buildMenu(4);
						return true;
					}

					releaseSlot();
				}

				selectedIndex = menu.getSelected();

				if (names[menu.getSelected()] != null)
				{
					selectSlot();
					requestPhase(0, false);
					return true;
				}

				// empty slot: enter a name
				startTextInput();
				return true;
			case 10:
				// check cursor animations
				nameInput.update();

				// handle buttons
				if (buttonAction == 1)
				{
					if (nameInput.length() != 0)
					{
						String enteredName = nameInput.getText();

						// look for a slot with the same name
						int slot = 3;

						// Starts at 3 and post-decrements, so slots 2, 1 and 0 are checked. When
						// no slot matches, the loop leaves slot at -1.
						while (slot-- != 0)
						{
							if (names[slot] == null || names[slot].compareTo(enteredName) != 0)
								continue;

							// The entered name is stored in the selected slot even though another
							// slot already holds it; only the notice is added.
							names[selectedIndex] = enteredName;

							showPanel(-1, 20, 320, 352, null, labels[21]);

							// align info to center (reuses the slot variable)
							if ((slot = availableHeight() - banner.measureHeight()) > 0)
							{
								panelY += slot >> 1;
								panelHeight -= slot;

								banner.y += slot >> 1;
							}

							// show buttons
							setButtons(2, -1);

							// set active state
							state = 12;
							flags = 3;
							break;
						}

						if (slot < 0)
						{
							// use new entry
							names[selectedIndex] = nameInput.getText();
							saveName();
							requestPhase(0, false);
						}
						return true;
					}
					return true;
				}

				if (buttonAction == 2)
					nameInput.backspace();
				return true;
			case 11:
				if (buttonAction == 0 && !keyPress)
					return true;

				// clear entry
				if (buttonAction == 1 || keyPress)
					names[menu.getSelected()] = null;

				buildSlotMenu();
				return true;
			case 12:
				if (buttonAction == 0 && !keyPress)
					break;

				startTextInput();
				return true;
			case 13:
				break;
			case 14:
				if (buttonAction != 1 && !keyPress)
				{
					if (buttonAction == 2)
					{
						// Submission is offered only for a nonzero score that differs from
						// ownScore. Otherwise the flow jumps to substate 3. nextState 14 makes
						// substate 6 return to this list.
						setSubState(scores.score != 0 && scores.score != scores.ownScore ? 0 : 3);
						nextState = 14;
					}
					return true;
				}

				buildMenu(3);
				return true;
			case 15:
				// handle different flow states
				switch (subState)
				{
					case 0:
						// ok: take over nick and mail
						if (buttonAction == 1)
						{
							// Both fields must be non-null to continue. The mail is not read when
							// the name is null.
							if ((scores.playerName = nameInput.getText()) != null
									&& (scores.playerMail = mailInput.getText()) != null)
								setSubState(1);
							return true;
						}

						// delete in the focused field
						if (buttonAction == 2)
						{
							if (nameInput.hasFocus())
							{
								nameInput.backspace();
								return true;
							}

							mailInput.backspace();
							return true;
						}

						// check for cursor movement
						nameInput.update();
						mailInput.update();

						// move focus up to the nick
						if ((keys & 0x40000002) == 0x40000002)
						{
							if (mailInput.hasFocus())
							{
								nameInput.setFocus(true);
								mailInput.setFocus(false);
							}

							return true;
						}

						// move focus down to the mail
						if ((keys & 0x40000001) == 0x40000001 && nameInput.hasFocus())
						{
							nameInput.setFocus(false);
							mailInput.setFocus(true);
						}
						return true;
					case 1:
						// Set by setSubState for substates 1 to 3. The first pass only clears the
						// flag and shows the hint image, and submitResult is checked on a later
						// pass.
						if ((flags & 0x10000000) != 0)
						{
							flags &= ~0x10000000;

							requestPhase(2, true);
							hintY = banner.y + banner.height + 6;
							return true;
						}

						if (submitResult != 0)
						{
							// -1 leads to substate 5, any other nonzero result to substate 4.
							setSubState(submitResult == -1 ? 5 : 4);
							return true;
						}

						setSubState(2);
						return true;
					case 2:
						if ((flags & 0x10000000) != 0)
						{
							flags &= ~0x10000000;

							requestPhase(2, true);
							hintY = banner.y + banner.height + 6;
							return true;
						}

						if (submitResult != 0)
						{
							setSubState(5);
							return true;
						}

						// A flow started from the score screen (nextState 13) skips substate 3.
						setSubState(nextState == 13 ? 6 : 3);
						return true;
					case 3:
						if ((flags & 0x10000000) != 0)
						{
							flags &= ~0x10000000;

							requestPhase(2, true);
							hintY = banner.y + banner.height + 6;
							return true;
						}

						setSubState(submitResult != 0 ? 5 : 6);
						return true;
					case 4:
					case 5:
						// check if user wants to return
						if (!keyPress && buttonAction != 1)
							return true;

						setSubState(6);
						return true;
					default:
						return true;
				}
			default:
				return true;
		}

		// score screen
		if (buttonAction != 1 && !keyPress)
		{
			if (buttonAction == 2)
			{
				setSubState(0);
				nextState = 13;
			}
		}
		else
			buildMenu(2);

		// handled
		return true;
	}

	public final void paint(Graphics g)
	{
		if (state == 6)
		{
			// logo slide
			g.setColor(0x000000);
			g.fillRect(0, 0, 352, 416);

			setClipArea(0, 0, 352, 416);

			drawImageClipped(imgSplash, g, (352 - imgSplash.getWidth()) / 2,
					slideY - imgSplash.getHeight() / 2);
			return;
		}

		if (state == 7)
		{
			// animate logo
			splash.paint(g, 0, 0);
			return;
		}

		// draw background once
		if ((flags & 1) != 0)
		{
			// The background is drawn only on the pass that sees bit 1; flags must set it again
			// for a redraw.
			flags &= ~1;

			drawImage(imgSplash, g, 0, 0);
		}

		if ((flags & 2) != 0)
			drawPanel(g);

		// update menu
		if ((flags & 4) != 0 || state == 2)
		{
			menu.paint(g);

			// draw arrows if needed
			if (menu.getViewHeight() < menu.getTotalHeight())
			{
				if (menu.canScrollUp())
					drawImage(arrows[0], g, (352 - arrows[0].getWidth()) / 2,
								menu.top - 6 - arrows[0].getHeight());

				if (menu.canScrollDown())
					drawImage(arrows[1], g, (352 - arrows[0].getWidth()) / 2,
								menu.top + menu.getViewHeight() + 6);
			}
		}

		// update text banner
		if ((flags & 8) != 0)
		{
			animator.tick();

			banner.paint(g);
		}

		// update text inputs
		if ((flags & 0x10) != 0)
			nameInput.paint(g);

		if ((flags & 0x20) != 0)
			mailInput.paint(g);

		// draw headers for score input
		if (state == 15 && subState == 0)
		{
			itemStyle.drawString(g, panelX + 6, contentTop() + 12, labels[87]);
			// One line above the mail field, which setSubState places at contentTop + 12 + 4 *
			// height + 4. With height 16 the header is at +64 and the field at +80.
			itemStyle.drawString(g, panelX + 6, contentTop() + 12 + itemStyle.height * 3 + 4, labels[88]);
		}

		drawFrame(g);
	}

	protected final void initState() throws IOException
	{
		switch (phase)
		{
			case 0:
				// load background image
				if (imgSplash == null)
					imgSplash = Image.createImage("/gfx_352x416/splash.png");

				// main menu
				buildMenu(savedState == null ? 0 : -1);

				setBarMode(0);

				// set initial slot name
				playerCaption.setLabel(0, names[selectedIndex]);
				playerCaption.setValue(0, -1);
				break;
			case 1:
				// load logo, start above visible screen
				imgSplash = Image.createImage("/gfx_352x416/logo.png");

				// The logo starts half its height above y 0, so it is fully off screen. The target
				// 208 is the screen middle.
				slideY = -(imgSplash.getHeight() / 2);

				// slide distance/speed
				slideSpeed = 24;
				slideStep = 4;
				slideCount = 4;
				slideTarget = 208;

				flags = 1;

				// immediately change state
				state = 6;
				break;
			case 2:
				// submit score
				submitResult = scores.submit(subState - 1);
				break;
			default:
				break;
		}
	}

	// --- menu operations --------------------------------------------------

	private void buildMenu(int selIndex)
	{
		// There are 8 rows, or 9 with the resume entry. selIndex is the main menu item to select,
		// without the resume offset.
		menu.setup(1, savedState == null ? 8 : 9, 22, 0, 308, 130, itemStyle, 6);

		// init menu
		menu.setColumn(0, 308, 20);
		menu.setStyle(itemStyle.height + rowSpacing, 0, 0xA04F6E, 0x88234A);
		menu.build();

		// get menu height
		int measuredMenuHeight;

		// limit to available height, leave room for arrows
		if ((measuredMenuHeight = menu.getTotalHeight()) > 130)
		{
			int arrowSpace;
			// View height leaves one arrow plus a 6 px gap above and below. An 8 px arrow gives
			// 130 - 28 = 102, and the measured height becomes 130 again.
			menu.setViewHeight(130 - (arrowSpace = 2 * (arrows[0].getHeight() + 6)), true);

			measuredMenuHeight = menu.getViewHeight() + arrowSpace;
		}
		else
			menu.setViewHeight(measuredMenuHeight, true);

		// build/add items
		int i = 0;

		if (savedState != null)
		{
			menu.setText(0, 0, labels[7]);
			i = 1;
		}

		// Indices follow the case order in update(): i+0 start, i+1 labels[10], i+2 score, i+3
		// high scores, i+4 slots, i+5 labels[2], i+6 labels[5], i+7 labels[6].
		menu.setText(0, i, labels[0]);
		menu.setText(0, i + 5, labels[2]);
		menu.setText(0, i + 2, labels[50]);
		menu.setText(0, i + 3, labels[1]);
		menu.setText(0, i + 1, labels[10]);
		menu.setText(0, i + 4, labels[4]);
		menu.setText(0, i + 6, labels[5]);
		menu.setText(0, i + 7, labels[6]);

		// select item
		menu.select(savedState == null ? selIndex : selIndex + 1);

		// show panel
		int panelHeight1;
		showPanel(-1, 377 - (panelHeight1 = measurePanel(measuredMenuHeight, false)), 320, panelHeight1, null, null);

		// menu is now embedded in panel
		menu.top = contentTop();

		// make room for the upper arrow
		if (menu.getTotalHeight() > menu.getViewHeight())
			menu.top += arrows[0].getHeight() + 6;

		// set buttons
		setButtons(2, -1);

		// set active state
		state = 0;
		flags = 7;
	}

	private void buildSlotMenu()
	{
		// Always three name slots; empty ones show labels[54].
		menu.setup(1, 3, 22, 0, 308, 130, itemStyle, 6);

		// init menu
		menu.setColumn(0, 308, 20);
		menu.setStyle(itemStyle.height + rowSpacing, 0, 0xA04F6E, 0x88234A);
		menu.build();

		menu.setViewHeight(menu.getTotalHeight(), true);

		// build/add items
		for (int i = 0; i < 3; i++)
			menu.setText(0, i, names[i] != null ? names[i] : labels[54]);

		// select item (if valid)
		menu.select(selectedIndex >= 0 ? selectedIndex : 0);

		// show panel
		int panelHeight1;
		showPanel(-1, 377 - (panelHeight1 = measurePanel(menu.getViewHeight(), true)), 320,
				  panelHeight1, labels[13], null);

		// menu is now embedded in panel
		menu.top = contentTop();

		// set buttons
		setButtons(2, names[menu.getSelected()] != null ? 7 : -1);

		// set active state
		state = 9;
		flags = (flags & 0x10000) | 7;
	}

	// --- nick input -------------------------------------------------------

	private void startTextInput()
	{
		showPanel(-1, -1, 320, measurePanel(itemStyle.height + 4, true),
				  labels[14], null);

		// init input and paint rect
		nameInput.setup(10, panelX + 6, contentTop(),
				panelWidth - 12, itemStyle.height + 4, itemStyle);

		// start with the current name
		nameInput.setFocus(true);
		// The current name is read before the next line clears the slot; swapping them would load
		// null.
		nameInput.setText(names[selectedIndex]);

		// clear slot in case this editing is canceled
		names[selectedIndex] = null;

		setButtons(2, 6);

		// set active state
		state = 10;
		// 19 = 0x10 | 3, which is the name field plus background and header.
		flags = 19;
	}

	// --- high score handling -----------------------------------------------

	private void showScore()
	{
		showPanel(-1, 20, 320, 352, labels[50],
				  new StringBuffer().append("\\C").append(scores.score).toString());

		// align info to center
		int baseHeight = availableHeight();
		int bannerHeight = banner.measureHeight();
		int delta;

		if ((delta = baseHeight - bannerHeight) > 0)
		{
			panelY += delta >> 1;
			panelHeight -= delta;

			banner.y += delta >> 1;
		}

		// show buttons
		setButtons(2, scores.score != 0 && scores.score != scores.ownScore ? 8 : -1);

		// set active state
		state = 13;
		flags = 3;
	}

	private void buildHighScoreList()
	{
		int listHeight = 325;
		ScoreTable table;
		int rank;

		// find rank of the current score in the table
		if ((table = scores).score != 0 && table.score != table.ownScore
				&& (table.count != 10 || table.score >= table.entryScores[9]))
		{
			int i;
			// Stops at the first entry the score equals or beats, so ties rank above. With entries
			// 500, 300, 100 and a score of 300, rank is 1.
			for (i = 0; i < table.count && table.score < table.entryScores[i]; i++)
				;
			rank = i;
		}
		else
			rank = 10;					// no valid rank

		// own entry below the list?
		boolean extEntry = scores.ownScore != 0 && scores.ownRank > scores.count;
		int rows = scores.count;

		// add row for current score
		if (rank < 10 && rows < 10)
			rows++;

		menu.setup(3, rows + (extEntry ? 1 : 0), 22, 0, 308, 325, itemStyle, 4);

		// set columns
		menu.setColumn(0, 4, 9);
		menu.setColumn(2, 5, 9);

		// name column: 7 wide chars, limited by the rest of the width
		int charWidth = itemStyle.charWidth > itemStyle.wideCharWidth ? itemStyle.charWidth : itemStyle.wideCharWidth;
		int maxWidth = 308 - 9 * itemStyle.charWidth - 2;

		menu.setColumn(1, charWidth * 7 <= maxWidth ? charWidth * 7 : maxWidth, 18);

		menu.setStyle(itemStyle.height, 0, 0, 0);
		menu.build();

		// get menu height
		int measuredMenuHeight;

		if ((measuredMenuHeight = menu.getTotalHeight()) > 325)
			menu.setViewHeight(325 - 2 * (arrows[0].getHeight() + 6), true);
		else
		{
			listHeight = measuredMenuHeight;
			menu.setViewHeight(measuredMenuHeight, true);
		}

		// table entry pointer
		int entry = 0;

		for (int row = 0; row < rows; row++)
		{
			menu.setText(0, row, new StringBuffer().append(row + 1).toString());

			String name;
			int value;

			if (row == rank)
			{
				// current score
				if (scores.playerName != null)
					name = scores.playerName;
				else
					name = names[selectedIndex];

				value = scores.score;
			}
			else
			{
				// regular entry
				name = scores.entryNames[entry];
				value = scores.entryScores[entry];

				entry++;
			}

			menu.setText(1, row, name);
			menu.setText(2, row, new StringBuffer().append(value).toString());
		}

		// own entry below the list
		if (extEntry)
		{
			menu.setText(0, rows, new StringBuffer().append(scores.ownRank).toString());
			menu.setText(1, rows, scores.playerName);
			menu.setText(2, rows, new StringBuffer().append(scores.ownScore).toString());
		}

		int panelHeight1 = measurePanel(listHeight, true);

		showPanel(-1, 377 - panelHeight1, 320, panelHeight1, labels[1], null);

		// center list in panel below the header
		menu.top = panelY + 20 + (panelHeight - 20 - menu.getViewHeight()) / 2;

		// set buttons
		setButtons(2, 9);

		// set active state
		state = 14;
		flags = 7;
	}

	/**
	 * Builds the score submission dialog: 0 is input, 1 to 3 are working messages, 4 and 5 are
	 * final messages, and 6 returns to the screen given by nextState.
	 */
	private void setSubState(int newSubState)
	{
		// build dialog for highscore data input
		int leftButton = -1;

		switch (newSubState)
		{
			case 0:
			{
				int fieldHeight;
				// Two fields plus three text lines and 24 px. With itemStyle.height 16 that is 40
				// + 48 + 24 = 112.
				showPanel(-1, -1, 320, measurePanel(((fieldHeight = itemStyle.height + 4) << 1)
						+ itemStyle.height * 3 + 24, true),
						null, null);

				// first field below its header
				int y = contentTop() + 12 + itemStyle.height;

				// Defaults to the name of the active slot.
				if (scores.playerName == null)
					scores.playerName = names[selectedIndex];

				// init input fields
				nameInput.setup(7, panelX + 6, y, panelWidth - 12, fieldHeight, itemStyle);
				nameInput.setText(scores.playerName);
				nameInput.setFocus(true);
				nameInput.setFramed(true);

				mailInput.setup(7, panelX + 6, y + fieldHeight + 2 * itemStyle.height,
						panelWidth - 12, fieldHeight, itemStyle);
				mailInput.setText(scores.playerMail);
				mailInput.setFocus(false);
				mailInput.setFramed(true);

				setButtons(2, 6);

				// 51 = 0x20 | 0x10 | 3, which is both input fields plus background and header.
				flags = 51;
				break;
			}
			case 1:
				banner.setText(labels[91], itemStyle, 308);
				break;
			case 2:
				banner.setText(labels[92], itemStyle, 308);
				break;
			case 3:
				banner.setText(labels[93], itemStyle, 308);
				break;
			case 4:
				banner.setText(labels[90], itemStyle, 308);
				leftButton = 2;
				break;
			case 5:
				banner.setText(labels[89], itemStyle, 308);
				leftButton = 2;
				break;
			case 6:
				// back to the screen the flow started from
				if (nextState == 13)
				{
					showScore();
					return;
				}

				buildHighScoreList();
				return;
			default:
				break;
		}

		// message states
		if (newSubState > 0)
		{
			showPanel(-1, -1, 320, 352, null, null);

			int bannerHeight = banner.measureHeight();

			// center banner, plus hint image while working
			int y = (416 - (bannerHeight + (newSubState < 4 ? hintImage.getHeight() + 6 : 0))) / 2;

			banner.setBounds((352 - banner.width) / 2, y, bannerHeight);

			// Bits as paint() reads them: 1 background, 2 header, 4 menu, 8 banner, 0x10 name
			// field, 0x20 mail field. So 11 is background, header and banner.
			flags = 11;

			// show hint while working
			if (newSubState < 4)
				flags |= 0x10000000;

			setButtons(leftButton, -1);
		}

		// set active state
		state = 15;
		subState = newSubState;
	}
}
