import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Menus {
    private static long blinkInterval;
    static int borderHeight;
    static Image logoImage;
    static byte defaultEffect;
    static long fastImpactDelay;
    static long impactDelay;
    static String leftLabel;
    static byte bottomFrameHeight;
    static byte topFrameHeight;
    static int dialogWidth;
    private byte reinforcementCount;
    static int iconSize;
    static String rightLabel;
    static int softBarHeight;
    static byte arrowHeight;
    static String resultDetail;
    static int score;
    static boolean missionWon;
    private Image bordersImage;
    static byte textScrollEnd;
    static byte listScrollEnd;
    static int marginX;
    private static boolean textCentered;
    static boolean confirmQuit;
    private String optionValue;
    private boolean continuingCampaign;
    private int creditsIndex;
    static boolean blinkOn;
    static byte selected;
    private byte reinforcementIndex;
    static byte screen;
    private long currentTime;
    private byte slotIndex;
    private byte unitChoice;
    static int dialogY;
    private int cursor;
    static int dialogTargetY;
    static boolean dialogYes;
    static boolean showLogos;
    private Image pinImage;
    private boolean hasNextMission;
    private boolean canContinue;
    boolean loadingDone;
    static byte effectType;
    // 0 while the impact effect plays, 1 when the pending screen is due, 2 when idle
    static byte effectState;
    static byte[] impactFrames;
    static int[] impactX;
    static int[] impactY;
    static Image impactImage;
    static long effectStart;
    static boolean gameMenuOpen;
    private boolean campaignAdvanced;
    public static boolean inOptions;
    byte prologuePage;
    static long blinkTime;
    static int lastKey;
    static boolean nameEntered = false;
    private byte splashIndex;
    private Image[] splashImages;
    static boolean splashDone;
    static MIDlet midlet;
    private Image mapImage;
    static int dialogHeight;
    static Image dialogImage;
    static Vector dialogLines;
    static String dialogTitle;
    static byte dialogKind;
    static int dialogTextWidth;
    static Image frameLeftImage;
    static Image frameMainImage;
    static Image frameRightImage;
    static char[] nameChars;
    private static String nameText;
    private long creditsTime;
    private static String blankName;
    static byte impactCount;
    static byte itemCount;
    static byte visibleCount;
    byte[] pinX;
    byte[] pinY;
    static int optionHeight;
    static int listHeight;
    static int optionWidth;
    static boolean listScrolls;
    static boolean confirmNewCampaign;
    private int frameCount;
    static boolean hideLoadingText;
    static byte previousScreen;
    private Image reinforcementIcons;
    static boolean replayMission;
    static boolean showNotice;
    static int screenHeight;
    static String titleText;
    static byte pendingScreen;
    static int screenWidth;
    // 0 sliding in, 1 open, 2 sliding out
    static byte dialogState;
    static Image optionImage;
    static boolean quitPending;
    static boolean showCampaignComplete;
    static boolean showNewRecord;
    static boolean showUnlock;
    static boolean showExit;
    static boolean confirmEndGame;
    static boolean confirmDeploy;
    static boolean dialogVisible;
    static boolean noticePending;
    static boolean pickingUnit;
    static boolean introShown;
    private static byte skirmishSide;
    private static byte skirmishMap;
    static Image splashImage;
    private int storyY;
    private long splashTime;
    static Vector textLines;
    static int textOffset;
    static int textX;
    private static int textY;
    private static int textAreaHeight;
    private static int textAreaWidth;
    private static Image arrowsImage;
    static boolean textScrolls;
    static int headerHeight;
    static byte textScrollStart;
    static byte listScrollStart;
    private Image unitPanelImage = null;
    private byte[] slots;
    private byte[] available;
    private byte[] selection;
    static boolean viewingHelpTopic;
    static byte visibleLines;
    static int contentWidth;

    static {
        inOptions = false;
        confirmEndGame = false;
        showExit = false;
        confirmNewCampaign = false;
        confirmQuit = false;
        noticePending = false;
        showUnlock = false;
        showNewRecord = false;
        showCampaignComplete = false;
        showNotice = false;
        splashDone = false;
        replayMission = false;
        introShown = false;
        pickingUnit = false;
        confirmDeploy = false;
        leftLabel = "";
        rightLabel = "";
        textScrolls = false;
        viewingHelpTopic = false;
        listScrolls = false;
        blinkInterval = 400L;
        blinkOn = false;
        dialogVisible = false;
        dialogImage = null;
        bottomFrameHeight = 13;
        topFrameHeight = 21;
        dialogTextWidth = 0;
        screenWidth = 0;
        screenHeight = 0;
        showLogos = true;
        softBarHeight = bottomFrameHeight;
        missionWon = true;
        quitPending = false;
        skirmishMap = 0;
        skirmishSide = 0;
        nameChars = null;
        blankName = new String("               ");
        lastKey = Integer.MAX_VALUE;
        pendingScreen = -1;
        effectState = 1;
        score = 0;
        resultDetail = "";
        impactCount = 0;
        effectStart = 0L;
        impactDelay = 100L;
        fastImpactDelay = 50L;
        defaultEffect = 0;
        effectType = defaultEffect;
        hideLoadingText = false;
        gameMenuOpen = false;
    }

    Menus(Mid mid, int width, int height, boolean hideLogos) throws Exception {
        canContinue = false;
        campaignAdvanced = false;
        continuingCampaign = false;
        hasNextMission = false;
        pinX = new byte[]{20, 14, 13, 23, 32, 40};
        pinY = new byte[]{20, 13, 7, 28, 27, 39};
        splashIndex = -1;
        frameCount = 0;
        creditsIndex = 0;
        creditsTime = 0L;
        prologuePage = -1;
        reinforcementCount = 3;
        reinforcementIndex = 0;
        available = new byte[6];
        slotIndex = 0;
        unitChoice = 0;
        selection = new byte[6];
        optionValue = "";
        cursor = 0;
        loadingDone = false;
        if (mid == null) {
            throw new Exception("Menus() - Valid MIDLET Object required upon construction!");
        }
        midlet = mid;
        showLogos = !hideLogos;
        screenWidth = width;
        screenHeight = height;
        marginX = 7;
        contentWidth = screenWidth - marginX * 2;
        dialogWidth = screenWidth * 5 / 6;
        headerHeight = 36;
        optionWidth = contentWidth - 6;
        loadImages();
        if (Mid.campaignProgress > 0) {
            canContinue = true;
        }
        setScreen((int) startupScreen());
        blinkTime = System.currentTimeMillis();
        splashTime = System.currentTimeMillis();
        gameMenuOpen = false;
    }

    private void setupDeployment(byte mission) {
        // The unit picker draws the units' own images.
        if (!GameCanvas.unitImagesLoaded) {
            Mid.game.loadUnitImages();
        }
        selection = GameCanvas.mapHeaderFor(mission);
        itemCount = GameCanvas.maxUnitsFor(mission);
        slots = new byte[itemCount];
        for (int k = 0; k < slots.length; k++) {
            slots[k] = -99;
        }
        available = GameCanvas.availableUnitsFor(GameCanvas.gameMode == 0 ? (int) Mid.campaignProgress : (int) skirmishMap);
        int total = 0;
        for (int type = 0; type < selection.length; type++) {
            total += selection[type];
        }
        if (total > GameCanvas.maxUnitsFor(mission)) {
            GameCanvas.running = false;
            return;
        }
        slotIndex = 0;
        for (int type = 0; type < selection.length; type++) {
            byte count = selection[type];
            if (available[type] < count) {
                GameCanvas.running = false;
                return;
            }
            available[type] -= count;
            for (int k = 0; k < count; k++) {
                slots[slotIndex] = (byte) type;
                slotIndex++;
            }
        }
        slotIndex = 0;
    }

    final void layoutList(byte screenId) {
        if (itemCount == 0) {
            listScrolls = false;
            return;
        }
        listHeight = listHeightFor(screenId);
        int space = screenHeight - headerHeight - softBarHeight - 4;
        if (listHeight > space) {
            listScrolls = true;
            int inner = space - arrowHeight * 2;
            byte rowHeight = optionHeightFor(screenId);
            visibleCount = 0;
            while (visibleCount <= itemCount) {
                if (visibleCount * rowHeight + (visibleCount - 1) * 2 >= inner) {
                    visibleCount--;
                    break;
                }
                visibleCount++;
            }
            listScrollStart = 0;
            listScrollEnd = (byte) (listScrollStart + visibleCount);
            return;
        }
        listScrolls = false;
    }

    private static void showPendingNotice() {
        if (showUnlock) {
            showMessage(LocalizedText.tutorial.toUpperCase(), LocalizedText.unlockMessage);
            return;
        }
        if (showNewRecord) {
            showMessage(LocalizedText.newRecordTitle, LocalizedText.newRecordMessage);
            return;
        }
        if (showCampaignComplete) {
            showMessage(LocalizedText.campaignCompleteTitle, LocalizedText.campaignCompleteMessage);
            return;
        }
        if (showNotice) {
            showMessage(LocalizedText.noticeTitle, LocalizedText.noticeMessage);
        }
    }

    static final Image createDialogBody(int width, int height, Vector lines) {
        Image image = Image.createImage(width, height - frameMainImage.getHeight());
        Graphics graphics = image.getGraphics();
        graphics.setColor(-13224408);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (lines != null) {
            Mid.font.drawLines(graphics, lines, frameLeftImage.getWidth() + 3, 3, 1);
        }
        for (int y = 0; y < image.getHeight(); y += frameLeftImage.getHeight()) {
            graphics.setClip(0, y, image.getWidth(), frameLeftImage.getHeight());
            graphics.drawImage(frameLeftImage, 0, y, 20);
            int right = image.getWidth();
            graphics.drawImage(frameRightImage, right, y, 24);
        }
        return image;
    }

    static final void closeDialog() {
        if (dialogState == 1) {
            dialogState = 2;
            dialogTargetY = 0 - dialogHeight - 1;
        }
    }

    private void drawUnitPicker(Graphics graphics, int choices) {
        if (bordersImage == null) {
            bordersImage = Mid.loadImage("/borders.png");
        }
        borderHeight = bordersImage.getHeight();
        int boxSize = borderHeight - 6;
        int width = optionWidth;
        int height = topFrameHeight + 3 + (borderHeight + 2 + Mid.font.height + Mid.iconFont.height * 5) + 3
                + bottomFrameHeight;
        if (unitPanelImage == null) {
            unitPanelImage = createDialogBody(width, height, null);
        }
        int left = (screenWidth >> 1) - (width >> 1);
        int top = (screenHeight >> 1) - (height >> 1);
        byte side = GameCanvas.gameMode == 0 ? GameCanvas.SIDE_ONE : skirmishSide;
        drawFrame(graphics, frameMainImage, (byte) 25, left, top, width, topFrameHeight, true, true, false);
        drawFrame(graphics, frameMainImage, (byte) 25, left, top + height, width, bottomFrameHeight, false, true, false);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bodyX = (screenWidth >> 1) - (width >> 1);
        int bodyY = top + topFrameHeight;
        graphics.drawImage(unitPanelImage, bodyX, bodyY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int titleX = screenWidth >> 1;
        Mid.font.drawCentered(graphics, LocalizedText.unitsLabel.toUpperCase(), titleX, top + 6);
        int footerY = top + height - 11 - 1;
        int footerX = screenWidth >> 1;
        if (unitChoice == choices - 1) {
            Mid.font.drawCentered(graphics, LocalizedText.clearSlot, footerX, footerY);
        } else if (slots[slotIndex] == unitChoice) {
            Mid.font.drawCentered(graphics, new StringBuffer().append("(").append(LocalizedText.selectedLabel).append(")").toString(),
                    footerX, footerY);
        } else if (available[unitChoice] == 0) {
            Mid.font.drawCentered(graphics,
                    new StringBuffer().append("(").append(LocalizedText.unitsLabel.toUpperCase()).append(" ").append(LocalizedText.exhausted)
                    .append(")").toString(), footerX, footerY);
        } else {
            Mid.font.drawCentered(graphics, LocalizedText.pickLabel, footerX, footerY);
        }
        int iconY = top + topFrameHeight + 3;
        int iconX = screenWidth >> 1;
        if (unitChoice == choices - 1) {
            graphics.drawImage(bordersImage, iconX, iconY, 17);
            graphics.setColor(-1);
            graphics.fillRect(iconX - (boxSize >> 1), iconY + 3, boxSize, boxSize);
            Mid.iconFont.drawChar(graphics, '\u0013', iconX - (Mid.iconFont.charWidth('\u0013') >> 1),
                    iconY + 3 + 15 - (Mid.iconFont.height >> 1));
        } else if (available[unitChoice] == 0) {
            graphics.drawImage(bordersImage, iconX, iconY, 17);
            GameUnit.drawStatusIcon(graphics, iconX, iconY + 15 + 3, unitChoice, side, (byte) 0);
        } else {
            graphics.drawImage(bordersImage, iconX, iconY, 17);
            GameUnit.drawStatusIcon(graphics, iconX, iconY + 15 + 3, unitChoice, side, available[unitChoice]);
        }
        updateBlink();
        if (blinkOn) {
            int arrowY = iconY + ((borderHeight >> 1) - (Mid.iconFont.height >> 1));
            int leftArrowX = (screenWidth >> 1) - (boxSize >> 1) - 2 - Mid.iconFont.charWidth('\u0004') - 1;
            Mid.iconFont.drawChar(graphics, '\u0004', leftArrowX, arrowY);
            int rightArrowX = (screenWidth >> 1) + (boxSize >> 1) + 2 + 1;
            Mid.iconFont.drawChar(graphics, '\u0005', rightArrowX, arrowY);
        }
        int infoY = top + topFrameHeight + 3 + borderHeight + 2;
        int infoX = screenWidth >> 1;
        if (unitChoice == choices - 1) {
            int clearY = infoY + Mid.font.height * 2;
            Mid.font.drawCentered(graphics, LocalizedText.clearSlot, infoX, clearY);
            return;
        }
        Mid.font.drawCentered(graphics, GameUnit.getUnitName(side, unitChoice), infoX, infoY);
        int statY = infoY + Mid.font.height;
        Mid.iconFont.drawChar(graphics, '\u001c', infoX - Mid.iconFont.charWidth('\u001c') - 2, statY);
        Renderer.buffer = new StringBuffer();
        Renderer.buffer.append(GameUnit.getUnitStat(side, unitChoice, (byte) 0));
        Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), infoX + 2, statY, 4);
        statY += Mid.iconFont.height;
        Mid.iconFont.drawChar(graphics, 'B', infoX - Mid.iconFont.charWidth('B') - 2, statY);
        Renderer.buffer = new StringBuffer();
        Renderer.buffer.append(GameUnit.getUnitStat(side, unitChoice, (byte) 3));
        Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), infoX + 2, statY, 4);
        statY += Mid.iconFont.height;
        Mid.iconFont.drawChar(graphics, '\u001d', infoX - Mid.iconFont.charWidth('\u001d') - 2, statY);
        Renderer.buffer = new StringBuffer();
        Renderer.buffer.append(GameUnit.getUnitStat(side, unitChoice, (byte) 1));
        Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), infoX + 2, statY, 4);
        statY += Mid.iconFont.height;
        Mid.iconFont.drawChar(graphics, '\u001e', infoX - Mid.iconFont.charWidth('\u001e') - 2, statY);
        Renderer.buffer = new StringBuffer();
        Renderer.buffer.append(GameUnit.getUnitStat(side, unitChoice, (byte) 2));
        Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), infoX + 2, statY, 4);
        statY += Mid.iconFont.height;
        Mid.iconFont.drawChar(graphics, '!', infoX - Mid.iconFont.charWidth('!') - 2, statY);
        Renderer.buffer = new StringBuffer();
        Renderer.buffer.append(GameUnit.getUnitStat(side, unitChoice, (byte) 4));
        Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), infoX + 2, statY, 4);
    }

    final int drawOption(Graphics graphics, String text, int y, boolean highlighted, boolean unusedFlag) {
        if (optionImage == null) {
            optionImage = Mid.loadImage("/selOption.png");
        }
        if (highlighted) {
            int left = (screenWidth >> 1) - (optionWidth >> 1);
            drawFrame(graphics, optionImage, (byte) 20, left, y, optionWidth, optionHeight, true, true, true);
        }
        int centerX = screenWidth >> 1;
        int textTop = y + optionHeightFor(screen) / 2 - (Mid.font.height >> 1);
        Mid.font.drawCentered(graphics, text, centerX, textTop);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (highlighted && effectState == 0 && effectType == 1) {
            drawImpacts(graphics, (screenWidth >> 1) - (optionWidth >> 1), y);
        }
        if (screen == 100) {
            return y + optionHeight + 2;
        }
        return y + optionHeightFor(screen) + 2;
    }

    static final void drawBackground(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage == null) {
                splashImage = Mid.loadImage("/splashImg.png");
            }
            graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            if (titleText != "" && titleText != null && GameCanvas.getState() != 10) {
                Mid.font.drawCentered(graphics, titleText.toUpperCase(), screenWidth >> 1, 7);
            }
            if (screen != 100 && GameCanvas.getState() != 10 && GameCanvas.getState() != 16) {
                if (!dialogVisible) {
                    drawFooterText(graphics, leftLabel, true);
                    drawFooterText(graphics, rightLabel, false);
                } else {
                    drawFooterText(graphics, LocalizedText.select, true);
                }
            } else if (GameCanvas.getState() == 16) {
                drawFooterText(graphics, LocalizedText.exit, false);
            } else if (dialogVisible) {
                drawFooterText(graphics, LocalizedText.select, true);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        } catch (Throwable error) {
            // drawing errors are ignored
            return;
        }
    }

    private void drawImpacts(Graphics graphics, int x, int y) {
        long delay = effectType != 4 ? impactDelay : fastImpactDelay;
        for (int k = 0; k < impactCount; k++) {
            if (System.currentTimeMillis() <= effectStart + delay * k) {
                return;
            }
            graphics.setClip(x + impactX[k], 0, 11, screenHeight);
            graphics.drawImage(impactImage, x + impactX[k] - 11 * impactFrames[k], y + impactY[k], 6);
            if (k == impactCount - 1 && System.currentTimeMillis() > effectStart + (impactCount + 1) * delay) {
                effectState = 1;
            }
        }
    }

    static final void drawDialog(Graphics graphics) {
        switch (dialogState) {
            case 0:
                dialogY += 15;
                if (dialogY > dialogTargetY) {
                    dialogY = dialogTargetY;
                    dialogState = 1;
                }
                break;
            case 2:
                dialogY -= 30;
                if (dialogY < dialogTargetY) {
                    dialogVisible = false;
                    dialogImage = null;
                    dialogLines = null;
                    dialogTitle = null;
                    if (quitPending) {
                        GameCanvas.exitRequested = true;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), dialogY, dialogWidth,
                topFrameHeight, true, true, false);
        drawFrame(graphics, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), dialogY + dialogHeight,
                dialogWidth, bottomFrameHeight, false, true, false);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bodyX = (screenWidth >> 1) - (dialogWidth >> 1);
        int bodyY = dialogY + topFrameHeight;
        graphics.drawImage(dialogImage, bodyX, bodyY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int titleY = dialogY + 6;
        Mid.font.drawCentered(graphics, dialogTitle, centerX, titleY - 2);
        updateBlink();
        int footerY = dialogY + dialogHeight - (bottomFrameHeight - 2);
        switch (dialogKind) {
            case 1:
                Mid.font.drawCentered(graphics, LocalizedText.ok, screenWidth >> 1, footerY - 2);
                return;
            case 2:
                {
                    int offset = dialogWidth / 4;
                    updateBlink();
                    int yesX = (screenWidth >> 1) - offset;
                    if (Mid.languageId == 2) {
                        Mid.font.drawCentered(graphics, LocalizedText.yes, yesX, footerY - 2);
                    } else {
                        Mid.font.drawCentered(graphics, LocalizedText.yes.toUpperCase(), yesX, footerY - 2);
                    }
                    if (dialogYes && blinkOn) {
                        int arrowX;
                        if (Mid.languageId == 2) {
                            arrowX = yesX + ((Mid.font.stringWidth(LocalizedText.yes) >> 1) + 1);
                        } else {
                            arrowX = yesX + ((Mid.font.stringWidth(LocalizedText.yes.toUpperCase()) >> 1) + 1);
                        }
                        Mid.iconFont.drawChar(graphics, '\u0004', arrowX, footerY - 1);
                    }
                    int noX = (screenWidth >> 1) + offset;
                    Mid.font.drawCentered(graphics, LocalizedText.no.toUpperCase(), noX, footerY - 2);
                    if (!dialogYes && blinkOn) {
                        int textLeft = noX - (Mid.font.stringWidth(LocalizedText.no.toUpperCase()) >> 1);
                        textLeft--;
                        int arrowX = textLeft - Mid.iconFont.charWidth('\u0005');
                        Mid.iconFont.drawChar(graphics, '\u0005', arrowX, footerY - 1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    static final void drawResumeDialog(Graphics graphics) {
        String title = LocalizedText.resume;
        String message = new StringBuffer().append(LocalizedText.resume).append(" ").append(LocalizedText.game).toString();
        int textWidth = dialogWidth - 2 * (frameLeftImage.getWidth() + 3);
        Vector lines = Mid.font.wrap(message, textWidth);
        int height = topFrameHeight + 3 + Lines.linesHeight(lines) + 3 + bottomFrameHeight;
        Image image = createDialogBody(dialogWidth, height, lines);
        int top = screenHeight / 2 - height / 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), top, dialogWidth,
                topFrameHeight, true, true, false);
        drawFrame(graphics, frameMainImage, (byte) 25, (screenWidth >> 1) - (dialogWidth >> 1), top + height,
                dialogWidth, bottomFrameHeight, false, true, false);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, (screenWidth >> 1) - (dialogWidth >> 1), top + topFrameHeight, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        Mid.font.drawCentered(graphics, title.toUpperCase(), centerX, top + 6 - 2);
        updateBlink();
        int footerY = top + height - (bottomFrameHeight - 2);
        Mid.font.drawCentered(graphics, LocalizedText.ok, screenWidth >> 1, footerY - 2);
    }

    public final int drawScrollArrow(Graphics graphics, int y, boolean up) {
        if (arrowsImage == null) {
            arrowsImage = Mid.loadImage("/updownarrows.png");
        }
        updateBlink();
        if (up) {
            if (listScrollStart > 0 && blinkOn) {
                graphics.setClip(0, y, screenWidth, arrowHeight);
                graphics.drawImage(arrowsImage, screenWidth / 2, y, 17);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            y -= 2;
            if (listScrollEnd < itemCount && blinkOn) {
                graphics.setClip(0, y, screenWidth, arrowHeight);
                graphics.drawImage(arrowsImage, screenWidth / 2, y + arrowHeight - 1, 33);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        return y + arrowHeight;
    }

    static final void drawFooterText(Graphics graphics, String text, boolean left) {
        if (text != "" && text != null) {
            int margin = 2;
            if (screen == 100 && GameCanvas.state != 6) {
                margin = 10;
            }
            if (left) {
                if (screen == 16 && pickingUnit) {
                    text = LocalizedText.cancel.toUpperCase();
                }
                if (screen == 16 && pickingUnit) {
                    Mid.font.drawString(graphics, text, screenWidth, screenHeight - Mid.font.height + 1, 8);
                } else {
                    Mid.font.drawString(graphics, text, margin, screenHeight - Mid.font.height + 1, 4);
                }
                return;
            }
            if (screen == 16 && pickingUnit) {
                return;
            }
            Mid.font.drawString(graphics, text, screenWidth - margin - 1, screenHeight - Mid.font.height + 1, 8);
            return;
        }
    }

    static final void drawStud(Graphics graphics, int x, int y) {
        x -= 2;
        int top = y - (Mid.iconFont.height >> 1);
        Mid.iconFont.drawChar(graphics, 'D', x, top);
    }

    static final void drawTextAt(Graphics graphics, int y) {
        int savedY = textY;
        textY = y;
        drawText(graphics);
        textY = savedY;
    }

    static final void drawText(Graphics graphics) {
        int top = textY;
        if (!textScrolls) {
            if (textLines == null) {
                return;
            }
            Mid.font.drawLines(graphics, textLines, textX, top, textCentered ? 1 : 4);
            return;
        }
        updateBlink();
        int arrowY = top + textOffset;
        if (textScrollStart != 0 && blinkOn) {
            if (arrowsImage == null) {
                arrowsImage = Mid.loadImage("/updownarrows.png");
            }
            graphics.setClip(0, arrowY, screenWidth, arrowHeight);
            graphics.drawImage(arrowsImage, screenWidth / 2, arrowY, 17);
        }
        if (textScrollEnd != textLines.size() && blinkOn) {
            if (arrowsImage == null) {
                arrowsImage = Mid.loadImage("/updownarrows.png");
            }
            int bottom = textY + textAreaHeight - 2;
            graphics.setClip(0, bottom - arrowHeight, screenWidth, arrowHeight);
            graphics.drawImage(arrowsImage, screenWidth / 2, bottom, 33);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int row = 0;
        for (int line = textScrollStart; line < textScrollEnd; line++) {
            String text = (String) textLines.elementAt(line);
            int lineY = textY + textOffset + row * Mid.font.height + arrowHeight;
            if (textCentered) {
                Mid.font.drawCentered(graphics, text, textX + textAreaWidth / 2, lineY);
            } else {
                Mid.font.drawString(graphics, text, textX, lineY, 4);
            }
            row++;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private int drawSetting(Graphics graphics, int y, String label, String value, boolean highlighted, boolean arrows) {
        int width = contentWidth - 6;
        if (highlighted) {
            int left = (screenWidth >> 1) - (width >> 1);
            drawFrame(graphics, optionImage, (byte) 20, left, y, width, optionHeight, true, true, true);
        }
        int labelY = y + (optionHeightFor((byte) 0) >> 1) - (Mid.font.height >> 1);
        int centerX = screenWidth >> 1;
        Mid.font.drawCentered(graphics, label, centerX, labelY);
        int valueY = y + optionHeightFor((byte) 0) + 1;
        updateBlink();
        if (arrows) {
            Mid.font.stringWidth(value);
            if (highlighted && blinkOn) {
                Mid.iconFont.drawChar(graphics, '\0', 0, valueY);
                int rightX = screenWidth - Mid.iconFont.charWidth('\0');
                Mid.iconFont.drawChar(graphics, '\u0001', rightX, valueY);
            } else {
                Mid.iconFont.drawChar(graphics, '\u0002', 0, valueY);
                int rightX = screenWidth - Mid.iconFont.charWidth('\u0002');
                Mid.iconFont.drawChar(graphics, '\u0003', rightX, valueY);
            }
        }
        int valueX = screenWidth >> 1;
        Mid.font.drawCentered(graphics, value, valueX, valueY);
        if (highlighted && effectState == 0 && effectType == 1) {
            drawImpacts(graphics, (screenWidth >> 1) - (width >> 1), y);
        }
        return y + optionHeightFor(screen) + 2;
    }

    static final boolean isEffectActive() {
        if (effectState != 2) {
            return true;
        }
        return false;
    }

    private String buildResults(boolean won) {
        if (GameCanvas.tutorialMode) {
            return LocalizedText.tutorialComplete;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append(LocalizedText.outcome).append(": ").append(won ? LocalizedText.victory : LocalizedText.defeat)
                .toString());
        buffer.append(" \n\n");
        buffer.append(new StringBuffer().append(LocalizedText.turnsLabel).append(": ").append(GameCanvas.turnNumber).toString());
        buffer.append(" \n\n");
        buffer.append(new StringBuffer().append(LocalizedText.scoreLabel).append(": ").append(score).toString());
        buffer.append(" \n\n");
        buffer.append(new StringBuffer().append(LocalizedText.detailLabel).append(": ").append(resultDetail).toString());
        return buffer.toString();
    }

    static final byte startupScreen() {
        if (!splashDone) {
            return 99;
        }
        if (!Mid.languageChosen) {
            inOptions = false;
            return 25;
        }
        if (Mid.firstRun) {
            inOptions = false;
            return 11;
        }
        if (Mid.playerName != "" && Mid.playerName != "               ") {
            if (!introShown) {
                introShown = true;
                return 97;
            }
            return 98;
        }
        inOptions = false;
        return 8;
    }

    static final byte optionHeightFor(byte screenId) {
        if (screenId == 15) {
            if (optionImage == null) {
                optionImage = Mid.loadImage("/selOption.png");
            }
            return (byte) (optionImage.getHeight() + 2 + borderHeight + 2 + 3 * Mid.font.height);
        }
        if (screenId == 5) {
            return (byte) (optionHeight + Mid.font.height + 2);
        }
        return (byte) optionHeight;
    }

    public final int listTop() {
        int space = screenHeight - headerHeight - softBarHeight;
        if (itemCount == 0) {
            return headerHeight + (space >> 1);
        }
        if (listScrolls) {
            int rows = visibleCount * optionHeightFor(screen) + (visibleCount - 1) * 2;
            int total = rows + arrowHeight * 2;
            return headerHeight + (space >> 1) - (total >> 1);
        }
        return headerHeight + (space >> 1) - (listHeight >> 1);
    }

    static final int measureText() {
        if (textLines != null && textLines.size() != 0) {
            if (textScrolls) {
                return textLines.size() * Mid.font.height + arrowHeight;
            }
            return Lines.linesHeight(textLines);
        }
        return 0;
    }

    static final int listHeightFor(byte screenId) {
        int total = 0;
        byte count;
        if ((count = itemCount) <= 0) {
            return 0;
        }
        byte rowHeight = optionHeightFor(screenId);
        for (int k = 0; k < count; k++) {
            total += rowHeight;
        }
        return total + 2 * (count - 1);
    }

    static final boolean isDialogOpen() {
        if (dialogState == 1) {
            return true;
        }
        return false;
    }

    static final void startEffect(int key) {
        effectState = 0;
        if (screen == 98) {
            effectType = 4;
            impactCount = 10;
        } else if (key == -6) {
            effectType = 2;
            impactCount = 5;
        } else if (key == -7) {
            effectType = 3;
            impactCount = 5;
        } else {
            if (key != -5 && key != 53 && key != Integer.MAX_VALUE) {
                effectType = defaultEffect;
                impactCount = 0;
                effectState = 1;
                return;
            }
            switch (screen) {
                case 6:
                case 11:
                case 13:
                case 14:
                case 15:
                case 97:
                case 98:
                case 99:
                    effectType = 4;
                    impactCount = 10;
                    break;
                default:
                    effectType = 1;
                    impactCount = 5;
                    break;
            }
        }
        effectStart = System.currentTimeMillis();
        int spacing = 0;
        int top = 0;
        int range = 0;
        switch (effectType) {
            case 1:
                {
                    int width = optionWidth;
                    byte height = optionHeightFor(screen);
                    spacing = width / impactCount;
                    top = (impactImage.getHeight() >> 1) - 3;
                    range = height - top * 2;
                    break;
                }
            case 2:
            case 3:
                {
                    int width = screenWidth / 4;
                    int height = softBarHeight;
                    spacing = width / impactCount;
                    top = 0;
                    range = height;
                    break;
                }
            case 4:
                {
                    int width = screenWidth - 11;
                    int height = screenHeight;
                    spacing = width / impactCount;
                    top = impactImage.getHeight() >> 1;
                    range = height - top * 2;
                    break;
                }
            default:
                break;
        }
        impactFrames = new byte[impactCount];
        impactX = new int[impactCount];
        impactY = new int[impactCount];
        for (int k = 0; k < impactCount; k++) {
            impactFrames[k] = (byte) Mid.game.random(3);
            impactX[k] = k * spacing + Mid.game.random(spacing);
            impactY[k] = top + Mid.game.random(range);
        }
    }

    private void showCampaignBriefing(byte mission) {
        titleText = new StringBuffer().append(LocalizedText.mission.toUpperCase()).append(" ").append(mission + 1).toString();
        if (mapImage == null) {
            mapImage = Mid.loadImage("/europeMap.png");
        }
        int top = headerHeight + 2 + mapImage.getHeight() + 2;
        int height = screenHeight - top - softBarHeight;
        if (Mid.campaignProgress == -99) {
            Mid.campaignProgress = 0;
        }
        setText(new StringBuffer().append(LocalizedText.mission.toUpperCase()).append(" ").append(mission + 1).append(": ")
                .append(GameCanvas.missionName(Mid.campaignProgress)).append(" \n\n")
                .append(LocalizedText.missionBriefings[Mid.campaignProgress]).toString(), marginX, top, contentWidth, height,
                false);
    }

    private static void openDialog(String title, String message) {
        dialogVisible = true;
        dialogTitle = title.toUpperCase();
        dialogTextWidth = dialogWidth - 2 * (frameLeftImage.getWidth() + 3);
        dialogLines = Mid.font.wrap(message, dialogTextWidth);
        dialogHeight = topFrameHeight + 3 + Lines.linesHeight(dialogLines) + 3 + bottomFrameHeight;
        dialogImage = createDialogBody(dialogWidth, dialogHeight, dialogLines);
        dialogTargetY = screenHeight / 2 - dialogHeight / 2;
        dialogY = 0 - dialogHeight - 1;
        dialogState = 0;
    }

    public final void openReinforcements() {
        effectState = 2;
        screen = 15;
        titleText = LocalizedText.reinforcements.toUpperCase();
        itemCount = 1;
        if (reinforcementIcons == null || bordersImage == null) {
            if (reinforcementIcons == null) {
                reinforcementIcons = Mid.loadImage("/reinforcementIcons.png");
            }
            if (bordersImage == null) {
                bordersImage = Mid.loadImage("/borders.png");
            }
            iconSize = reinforcementIcons.getHeight();
            reinforcementCount = (byte) (reinforcementIcons.getWidth() / iconSize);
            borderHeight = bordersImage.getHeight();
        }
        layoutList(screen);
        reinforcementIndex = 0;
        setText(LocalizedText.captions[reinforcementIndex], marginX, 0, contentWidth, screenHeight, true);
        setSoftLabels("", LocalizedText.select);
    }

    private void showSkirmishBriefing() {
        titleText = LocalizedText.skirmish.toUpperCase();
        int top = headerHeight + 2 + mapImage.getHeight() + 2;
        int height = screenHeight - top - softBarHeight;
        setText(new StringBuffer().append(LocalizedText.mission.toUpperCase()).append(": ").append(GameCanvas.missionName(skirmishMap))
                .append(" \n\n").append(LocalizedText.missionBriefings[skirmishMap]).toString(), marginX, top, contentWidth,
                height, false);
    }

    static final void setText(String text, int x, int y, int width, int height, boolean centered) {
        if (text == null || text == "") {
            text = "YOU PASSED A NULL STRING";
        }
        textLines = Mid.font.wrap(text, width);
        int needed = Lines.linesHeight(textLines) + 4;
        textCentered = centered;
        textAreaHeight = height;
        textAreaWidth = width;
        if (needed > height) {
            textScrolls = true;
            int inner = height - 2 * arrowHeight;
            visibleLines = 0;
            while (visibleLines < textLines.size()) {
                if (visibleLines * Mid.font.height >= inner) {
                    visibleLines--;
                    break;
                }
                visibleLines++;
            }
            textLines.removeElementAt(0);
            textLines.removeElementAt(0);
            textScrollStart = 0;
            textScrollEnd = (byte) (textScrollStart + visibleLines);
            int used = 4 + 2 * arrowHeight + visibleLines * Mid.font.height;
            textOffset = (inner + 2 * arrowHeight - used) / 2;
            if (textOffset < 0) {
                textOffset = 0;
            }
        } else {
            textScrolls = false;
        }
        textX = x;
        textY = y;
    }

    protected void handleKey(int key) {
        lastKey = key;
        if (isDialogOpen()) {
            dialogKey(key);
            return;
        }
        if (dialogVisible && dialogState == 0) {
            return;
        }
        if (isEffectActive()) {
            return;
        }
        switch (screen) {
            case 0:
                if (!scrollList(key)) {
                    mainMenuKey(key);
                    return;
                }
                break;
            case 1:
                if (!scrollList(key)) {
                    optionsKey(key);
                    return;
                }
                break;
            case 2:
                helpMenuKey(key);
                return;
            case 3:
                if (key == -7) {
                    requestScreen((byte) 0, true);
                    return;
                }
                break;
            case 4:
                if (!scrollList(key)) {
                    playMenuKey(key);
                    return;
                }
                break;
            case 5:
                if (!scrollList(key)) {
                    skirmishKey(key);
                    return;
                }
                break;
            case 6:
                if (!scrollText(key)) {
                    objectivesKey(key);
                    return;
                }
                break;
            case 7:
                if (!scrollList(key)) {
                    resultsKey(key);
                    return;
                }
                break;
            case 8:
                nameKey(key);
                return;
            case 9:
                if (!scrollList(key)) {
                    difficultyKey(key);
                    return;
                }
                break;
            case 10:
                if (!scrollText(key)) {
                    loadingKey(key);
                    return;
                }
                break;
            case 11:
                soundPromptKey(key);
                return;
            case 13:
                if (!scrollText(key)) {
                    prologueKey(key);
                    return;
                }
                break;
            case 14:
                briefingKey(key);
                return;
            case 15:
                reinforcementKey(key);
                return;
            case 16:
                deploymentKey(key);
                return;
            case 17:
                if (!scrollList(key)) {
                    gameMenuKey(key);
                    return;
                }
                break;
            case 18:
                if (!scrollList(key)) {
                    gameOptionsKey(key);
                    return;
                }
                break;
            case 19:
                if (!scrollText(key)) {
                    helpTopicKey(key);
                    return;
                }
                break;
            case 20:
            case 21:
                if (key == -7) {
                    requestScreen((byte) 17, true);
                    return;
                }
                break;
            case 25:
                if (!scrollList(key)) {
                    languageKey(key);
                    return;
                }
                break;
            case 97:
                if (key != -6 && key != -5) {
                    break;
                }
                requestScreen(startupScreen(), true);
                break;
            case 98:
                requestScreen((byte) 0, true);
                return;
            case 99:
                if (Mid.languageLoading) {
                    return;
                }
                lastKey = -5;
                requestScreen((byte) 99, true);
                return;
            default:
                break;
        }
    }

    private void resultsKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            return;
        }
        if (selected == 0) {
            if (!hasNextMission && GameCanvas.gameMode == 0 && missionWon) {
                Mid.clearSavedGame();
                canContinue = false;
            }
            requestScreen((byte) 0, true);
            return;
        }
        if (GameCanvas.tutorialMode) {
            requestScreen((byte) 100, true);
            return;
        }
        if (GameCanvas.gameMode == 0) {
            if (missionWon) {
                campaignAdvanced = true;
                if (hasNextMission) {
                    requestScreen((byte) 14, true);
                } else {
                    canContinue = false;
                    Mid.clearSavedGame();
                    requestScreen((byte) 3, true);
                }
            } else {
                requestScreen((byte) 100, true);
            }
            return;
        }
        replayMission = true;
        requestScreen((byte) 100, true);
    }

    private void loadingKey(int key) {
        if (key != -6 && key != -5 && key != 53) {
            return;
        }
        if (GameCanvas.tutorialMode) {
            GameCanvas.setState(GameCanvas.savedMode);
            if (GameCanvas.dayCount == 0) {
                GameCanvas.dayCount++;
                Mid.game.returnToMap();
            }
            return;
        }
    }

    private void difficultyKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            if (key == -7) {
                requestScreen((byte) 4, true);
                return;
            }
            return;
        }
        if (selected == 0) {
            Mid.difficulty = 0;
            GameCanvas.hardMode = 0;
        } else {
            Mid.difficulty = 1;
            GameCanvas.hardMode = 1;
        }
        Mid.saveSettings();
        requestScreen((byte) 14, true);
    }

    private void deploymentKey(int key) {
        if (pickingUnit) {
            if (key != -3 && key != 52) {
                if (key != -4 && key != 54) {
                    if (key != -5 && key != 53) {
                        if (key == -7) {
                            pickingUnit = false;
                            unitChoice = 0;
                        }
                        return;
                    }
                    if (unitChoice == 6) {
                        if (slots[slotIndex] != -99) {
                            available[slots[slotIndex]]++;
                        }
                        slots[slotIndex] = -99;
                        pickingUnit = false;
                        unitChoice = 0;
                        return;
                    }
                    if (slots[slotIndex] == unitChoice) {
                        pickingUnit = false;
                        unitChoice = 0;
                        return;
                    }
                    if (available[unitChoice] > 0) {
                        if (slots[slotIndex] != -99) {
                            available[slots[slotIndex]]++;
                        }
                        available[unitChoice]--;
                        slots[slotIndex] = unitChoice;
                        pickingUnit = false;
                        unitChoice = 0;
                    }
                    return;
                }
                if (unitChoice < 6) {
                    unitChoice++;
                    return;
                }
                unitChoice = 0;
                return;
            }
            if (unitChoice > 0) {
                unitChoice--;
                return;
            }
            unitChoice = 6;
            return;
        }
        if (!scrollList(key)) {
            if (key != -5 && key != 53) {
                if (key == -7) {
                    requestScreen((byte) 6, true);
                    return;
                }
                if (key == -6) {
                    byte filled = 0;
                    selection = new byte[6];
                    for (int k = 0; k < selection.length; k++) {
                        selection[k] = 0;
                    }
                    for (int k = 0; k < slots.length; k++) {
                        if (slots[k] != -99) {
                            filled++;
                            selection[slots[k]]++;
                        }
                    }
                    if (filled < itemCount) {
                        if (filled == 0) {
                            showMessage(LocalizedText.noUnitsTitle, LocalizedText.noUnitsMessage);
                            return;
                        }
                        confirmDeploy = true;
                        showQuestion(new StringBuffer().append(LocalizedText.deploy.toUpperCase()).append("?").toString(),
                                LocalizedText.deployQuestion, false);
                        return;
                    }
                    requestScreen((byte) 100, true);
                    return;
                }
                return;
            }
            pickingUnit = true;
            if (Mid.sound) {
                Mid.game.playClick();
            }
            return;
        }
        slotIndex = selected;
    }

    private void playMenuKey(int key) {
        if (key == 53 || key == -5 || key == -6) {
            int item = 0;
            if (selected == item++) {
                GameCanvas.gameMode = 1;
                skirmishSide = Mid.game.random(2) == 0 ? GameCanvas.SIDE_ONE : GameCanvas.SIDE_TWO;
                boolean found = false;
                while (!found) {
                    if (Mid.campaignProgress == 0) {
                        skirmishMap = Mid.campaignProgress;
                        found = true;
                        continue;
                    }
                    skirmishMap = (byte) Mid.game.random((int) Mid.campaignProgress);
                    if (skirmishMap == 0) {
                        found = true;
                        continue;
                    }
                    if (skirmishMap >= 0 && skirmishMap < 6) {
                        if (Mid.flags[skirmishMap]) {
                            found = true;
                        }
                        continue;
                    }
                    found = false;
                }
                selection = GameCanvas.mapHeaderFor(skirmishMap);
                requestScreen((byte) 100, true);
                return;
            }
            if (selected == item++) {
                GameCanvas.tutorialMode = true;
                requestScreen((byte) 100, true);
                return;
            }
            if (canContinue) {
                if (selected == item++) {
                    GameCanvas.gameMode = 0;
                    continuingCampaign = true;
                    GameCanvas.hardMode = Mid.difficulty;
                    if (Mid.campaignProgress >= 6) {
                        Mid.campaignProgress = 5;
                    }
                    requestScreen((byte) 14, true);
                    return;
                }
            }
            if (selected == item++) {
                prologuePage = -1;
                if (canContinue) {
                    confirmNewCampaign = true;
                    showQuestion(LocalizedText.newCampaignTitle, LocalizedText.newCampaignQuestion, false);
                    return;
                }
                GameCanvas.gameMode = 0;
                Mid.campaignProgress = 0;
                requestScreen((byte) 13, true);
                return;
            }
            if (selected == item) {
                GameCanvas.gameMode = 1;
                requestScreen((byte) 5, true);
                return;
            }
        }
        if (key == -7) {
            requestScreen((byte) 0, true);
            return;
        }
    }

    private void helpMenuKey(int key) {
        if (!scrollList(key)) {
            if (key == -5 || key == 53 || key == -6) {
                setText(LocalizedText.helpTexts[selected], marginX, headerHeight + 2, contentWidth,
                        screenHeight - headerHeight - softBarHeight, false);
                viewingHelpTopic = true;
                requestScreen((byte) 13, true);
                return;
            }
            if (key == -7) {
                requestScreen((byte) 0, true);
                return;
            }
        }
    }

    private void helpTopicKey(int key) {
        if (key != 52 && key != -3) {
            if (key != 54 && key != -4) {
                if (key == -7) {
                    requestScreen((byte) 17, true);
                    return;
                }
                return;
            }
            selectNext();
            setText(LocalizedText.helpTexts[selected], marginX, headerHeight + Mid.font.height * 2 + 2, contentWidth,
                    screenHeight - softBarHeight - headerHeight - Mid.font.height * 2 - 2, false);
            return;
        }
        selectPrevious();
        setText(LocalizedText.helpTexts[selected], marginX, headerHeight + Mid.font.height * 2 + 2, contentWidth,
                screenHeight - softBarHeight - headerHeight - Mid.font.height * 2 - 2, false);
    }

    private void gameMenuKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            return;
        }
        switch (selected) {
            case 0:
                Mid.game.showPauseMenu(false);
                return;
            case 1:
                requestScreen((byte) 18, true);
                return;
            case 2:
                requestScreen((byte) 19, true);
                return;
            case 3:
                requestScreen((byte) 20, true);
                return;
            case 4:
                requestScreen((byte) 21, true);
                return;
            case 5:
                confirmEndGame = true;
                showQuestion(new StringBuffer().append(LocalizedText.end).append(" ").append(LocalizedText.game.toUpperCase()).append("?")
                        .toString(), LocalizedText.resume, false);
                break;
            default:
                break;
        }
    }

    private void gameOptionsKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            if (key == -7) {
                requestScreen((byte) 17, true);
                return;
            }
            return;
        }
        if (selected == 0) {
            Mid.vibration = !Mid.vibration;
            Mid.saveSettings();
            return;
        }
        if (selected == 1) {
            Mid.hints = !Mid.hints;
            Mid.saveSettings();
            return;
        }
    }

    private void prologueKey(int key) {
        if (key == -7) {
            if (viewingHelpTopic) {
                requestScreen((byte) 2, true);
                viewingHelpTopic = false;
                return;
            }
            requestScreen((byte) 4, true);
            return;
        }
        if (viewingHelpTopic) {
            return;
        }
        if (key != -6 && key != 53 && key != -5) {
            return;
        }
        requestScreen((byte) 13, true);
    }

    private void languageKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            if (key == -7 && inOptions) {
                requestScreen((byte) 1, true);
                return;
            }
            return;
        }
        Mid.languageId = selected;
        Mid.loadLanguage(Mid.languageId, true);
        if (inOptions) {
            requestScreen((byte) 1, false);
            return;
        }
        requestScreen(startupScreen(), false);
    }

    void mainMenuKey(int key) {
        if (key == 53 || key == -5 || key == -6) {
            boolean handled = false;
            switch (selected) {
                case 0:
                    requestScreen((byte) 4, true);
                    handled = true;
                    break;
                case 1:
                    requestScreen((byte) 1, true);
                    handled = true;
                    break;
                case 2:
                    requestScreen((byte) 2, true);
                    viewingHelpTopic = false;
                    handled = true;
                    break;
                case 3:
                    requestScreen((byte) 3, true);
                    handled = true;
                    break;
                default:
                    break;
            }
            if (!handled && selected == itemCount - 1) {
                confirmQuit = true;
                showQuestion(new StringBuffer().append(LocalizedText.exit.toUpperCase()).append("?").toString(),
                        LocalizedText.exitQuestion, false);
                return;
            }
        }
    }

    static final void dialogKey(int key) {
        if (dialogState != 1) {
            return;
        }
        if (key != -5 && key != 53 && key != -6) {
            if (key != -3 && key != 52) {
                if (key != -4 && key != 54) {
                    return;
                }
                if (dialogYes) {
                    dialogYes = false;
                    resetBlink();
                }
                return;
            }
            if (!dialogYes) {
                dialogYes = true;
                resetBlink();
            }
            return;
        }
        switch (dialogKind) {
            case 1:
                if (showExit) {
                    quitPending = true;
                }
                if (noticePending) {
                    noticePending = false;
                }
                if (showUnlock) {
                    showUnlock = false;
                    showPendingNotice();
                }
                if (showNewRecord) {
                    showNewRecord = false;
                    showPendingNotice();
                }
                if (showNotice) {
                    showNotice = false;
                    showPendingNotice();
                }
                if (showCampaignComplete) {
                    showCampaignComplete = false;
                    showPendingNotice();
                }
                if (GameCanvas.hideMode == 1) {
                    GameCanvas.hideMode = 2;
                    closeDialog();
                    Mid.game.showNotify();
                    return;
                }
                closeDialog();
                return;
            case 2:
                if (dialogYes) {
                    if (GameCanvas.confirmQuit) {
                        GameCanvas.confirmQuit = false;
                        GameCanvas.endTurnRequested = true;
                    } else if (confirmEndGame) {
                        confirmEndGame = false;
                        GameCanvas.exitRequested = true;
                    } else if (confirmNewCampaign) {
                        Mid.campaignProgress = 0;
                        Mid.saveSettings();
                        GameCanvas.gameMode = 0;
                        requestScreen((byte) 13, false);
                        confirmNewCampaign = false;
                    }
                    if (confirmDeploy) {
                        confirmDeploy = false;
                        requestScreen((byte) 100, false);
                    }
                    if (confirmQuit) {
                        confirmQuit = false;
                        GameCanvas.running = false;
                    }
                    closeDialog();
                    return;
                }
                if (GameCanvas.confirmQuit) {
                    GameCanvas.confirmQuit = false;
                } else if (confirmEndGame) {
                    confirmEndGame = false;
                }
                if (confirmDeploy) {
                    confirmDeploy = false;
                }
                if (confirmQuit) {
                    confirmQuit = false;
                }
                closeDialog();
                break;
            default:
                break;
        }
    }

    private void briefingKey(int key) {
        if (!scrollText(key)) {
            if (key == -7) {
                if (GameCanvas.gameMode == 0) {
                    if (continuingCampaign) {
                        continuingCampaign = false;
                        requestScreen((byte) 0, true);
                        return;
                    }
                    if (campaignAdvanced) {
                        requestScreen((byte) 0, true);
                        return;
                    }
                    requestScreen((byte) 9, true);
                    return;
                }
                requestScreen((byte) 5, true);
                return;
            }
            if (key == 53 || key == -5 || key == -6) {
                requestScreen((byte) 6, true);
                return;
            }
        }
    }

    private void nameKey(int key) {
        if (key == -8) {
            nameChars[cursor] = ' ';
            if (cursor > 0) {
                cursor--;
            }
            return;
        }
        switch (key) {
            case -7:
                if (nameEntered) {
                    requestScreen((byte) 1, true);
                }
                break;
            case -6:
                {
                    String name = String.valueOf(nameChars);
                    if (blankName.equals(name)) {
                        showMessage(LocalizedText.invalidNameTitle, LocalizedText.invalidNameMessage);
                        break;
                    }
                    Mid.playerName = name;
                    Mid.saveSettings();
                    nameEntered = true;
                    if (!inOptions) {
                        requestScreen(startupScreen(), true);
                        break;
                    }
                    requestScreen((byte) 1, true);
                    break;
                }
            case -4:
            case 54:
                if (cursor < 14) {
                    cursor++;
                }
                break;
            case -3:
            case 52:
                if (cursor > 0) {
                    cursor--;
                }
                break;
            case -2:
            case 56:
                {
                    // cycles backwards through space, digits and capital letters
                    int code;
                    if ((code = nameChars[cursor] - 1) < 32) {
                        code = 90;
                    } else if (code > 32 && code < 48) {
                        code = 32;
                    } else if (code > 57 && code < 65) {
                        code = 57;
                    }
                    nameChars[cursor] = (char) code;
                    resetBlink();
                    break;
                }
            case -1:
            case 50:
                {
                    // cycles forwards through space, digits and capital letters
                    int code;
                    if ((code = nameChars[cursor] + 1) > 90) {
                        code = 32;
                    } else if (code > 32 && code < 48) {
                        code = 48;
                    } else if (code > 57 && code < 65) {
                        code = 65;
                    }
                    nameChars[cursor] = (char) code;
                    resetBlink();
                    break;
                }
            default:
                break;
        }
        nameText = nameChars.toString();
    }

    private void objectivesKey(int key) {
        if (key == -7) {
            if (campaignAdvanced) {
                requestScreen((byte) 0, true);
                return;
            }
            if (GameCanvas.gameMode == 0) {
                requestScreen((byte) 14, true);
                return;
            }
            requestScreen((byte) 5, true);
            return;
        }
        if (key != 53 && key != -5 && key != -6) {
            return;
        }
        requestScreen((byte) 16, true);
    }

    private void optionsKey(int key) {
        if (key != 53 && key != -5 && key != -6) {
            if (key == -7) {
                requestScreen((byte) 0, true);
                return;
            }
            return;
        }
        switch (selected) {
            case 0:
                Mid.sound = !Mid.sound;
                Mid.saveSettings();
                return;
            case 1:
                Mid.vibration = !Mid.vibration;
                Mid.saveSettings();
                return;
            case 2:
                nameChars = Mid.playerName.toCharArray();
                requestScreen((byte) 8, true);
                return;
            case 3:
                Mid.hints = !Mid.hints;
                Mid.saveSettings();
                return;
            case 4:
                requestScreen((byte) 25, true);
                break;
            default:
                break;
        }
    }

    private void reinforcementKey(int key) {
        if (key != 52 && key != -3) {
            if (key != 54 && key != -4) {
                if (key != 53 && key != -5 && key != -6) {
                    return;
                }
                requestScreen((byte) 100, true);
                return;
            }
            if (reinforcementIndex < reinforcementCount - 1) {
                reinforcementIndex++;
            } else {
                reinforcementIndex = 0;
            }
            setText(LocalizedText.captions[reinforcementIndex], marginX, 0, contentWidth, screenHeight, true);
            return;
        }
        if (reinforcementIndex > 0) {
            reinforcementIndex--;
        } else {
            reinforcementIndex = (byte) (reinforcementCount - 1);
        }
        setText(LocalizedText.captions[reinforcementIndex], marginX, 0, contentWidth, screenHeight, true);
    }

    private void skirmishKey(int key) {
        if (key != -4 && key != 54) {
            if (key != 52 && key != -3) {
                if (key == -7) {
                    requestScreen((byte) 4, true);
                    return;
                }
                if (key != -6 && key != -5 && key != 53) {
                    return;
                }
                if (!Mid.flags[skirmishMap]) {
                    showMessage(LocalizedText.lockedTitle, LocalizedText.lockedMessage);
                    return;
                }
                requestScreen((byte) 6, true);
                return;
            }
            switch (selected) {
                case 0:
                    if (GameCanvas.hardMode == 0) {
                        GameCanvas.hardMode = 1;
                        return;
                    }
                    GameCanvas.hardMode = 0;
                    return;
                case 1:
                    if (skirmishMap > 0) {
                        skirmishMap--;
                        return;
                    }
                    skirmishMap = 5;
                    return;
                case 2:
                    if (skirmishSide == GameCanvas.SIDE_ONE) {
                        skirmishSide = GameCanvas.SIDE_TWO;
                        return;
                    }
                    skirmishSide = GameCanvas.SIDE_ONE;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (selected) {
            case 0:
                if (GameCanvas.hardMode == 0) {
                    GameCanvas.hardMode = 1;
                    return;
                }
                GameCanvas.hardMode = 0;
                return;
            case 1:
                if (skirmishMap < 5) {
                    skirmishMap++;
                    return;
                }
                skirmishMap = 0;
                return;
            case 2:
                if (skirmishSide == GameCanvas.SIDE_ONE) {
                    skirmishSide = GameCanvas.SIDE_TWO;
                    return;
                }
                skirmishSide = GameCanvas.SIDE_ONE;
                break;
            default:
                break;
        }
    }

    private void soundPromptKey(int key) {
        boolean answered = false;
        if (key == -7) {
            Mid.sound = false;
            answered = true;
            Mid.saveSettings();
        } else if (key == -6) {
            Mid.sound = true;
            answered = true;
            Mid.saveSettings();
        }
        if (answered) {
            Mid.firstRun = false;
            Mid.saveSettings();
            inOptions = false;
            requestScreen(startupScreen(), true);
        }
    }

    private boolean scrollList(int key) {
        if (key != 50 && key != -1) {
            if (key != 56 && key != -2) {
                return false;
            }
            if (listScrolls) {
                if (selected == listScrollEnd - 1) {
                    if (listScrollEnd - 1 < itemCount - 1) {
                        listScrollStart++;
                        listScrollEnd++;
                        selected++;
                    } else {
                        selected = 0;
                        listScrollStart = 0;
                        listScrollEnd = (byte) (listScrollStart + visibleCount);
                    }
                } else {
                    selectNext();
                }
            } else {
                selectNext();
            }
            return true;
        }
        if (listScrolls) {
            if (selected == listScrollStart) {
                if (listScrollStart > 0) {
                    listScrollStart--;
                    listScrollEnd--;
                    selected--;
                } else {
                    listScrollEnd = itemCount;
                    listScrollStart = (byte) (listScrollEnd - visibleCount);
                    selected = (byte) (listScrollEnd - 1);
                }
            } else {
                selectPrevious();
            }
        } else {
            selectPrevious();
        }
        return true;
    }

    private void loadImages() {
        splashImage = Mid.loadImage("/splashImg.png");
        mapImage = Mid.loadImage("/europeMap.png");
        impactImage = Mid.loadImage("/impacts.png");
        if (showLogos) {
            logoImage = Mid.loadImage("/COHLogo.png");
        }
        frameMainImage = Mid.loadImage("/msgFrameMain.png");
        frameLeftImage = Mid.loadImage("/msgFrameLeft.png");
        frameRightImage = Mid.loadImage("/msgFrameRight.png");
        optionImage = Mid.loadImage("/selOption.png");
        optionHeight = optionImage.getHeight();
        if (showLogos) {
            splashImages = new Image[2];
            splashImages[0] = Mid.loadImage("/seclub.png");
            splashImages[1] = Mid.loadImage("/SeclubZub.png");
        }
        arrowsImage = Mid.loadImage("/updownarrows.png");
        arrowHeight = (byte) (arrowsImage.getHeight() / 2);
    }

    private void resetName() {
        cursor = 0;
        if (!nameEntered) {
            nameChars = new char[15];
            for (int k = 0; k < 15; k++) {
                if (k < "               ".length()) {
                    nameChars[k] = "               ".charAt(k);
                } else {
                    nameChars[k] = ' ';
                }
            }
            return;
        }
        nameChars = Mid.playerName.toCharArray();
    }

    public void paint(Graphics graphics) {
        try {
            frameCount++;
            if (screen != 99 && screen != 98) {
                drawBackground(graphics);
            }
            switch (screen) {
                case 0:
                    drawMainMenu(graphics);
                    break;
                case 1:
                    drawOptions(graphics);
                    break;
                case 2:
                    drawHelpMenu(graphics);
                    break;
                case 3:
                    drawCredits(graphics);
                    break;
                case 4:
                    drawPlayMenu(graphics);
                    break;
                case 5:
                    drawSkirmishSetup(graphics);
                    break;
                case 6:
                    drawTextScreen(graphics);
                    break;
                case 7:
                    drawResults(graphics);
                    break;
                case 8:
                    drawNameEntry(graphics);
                    break;
                case 9:
                    drawDifficulty(graphics);
                    break;
                case 10:
                    drawLoading(graphics);
                    break;
                case 11:
                    drawSoundPrompt(graphics);
                    break;
                case 13:
                case 97:
                    drawTextScreen(graphics);
                    break;
                case 14:
                    drawBriefing(graphics);
                    break;
                case 15:
                    drawReinforcements(graphics);
                    break;
                case 16:
                    drawDeployment(graphics);
                    break;
                case 17:
                    drawGameMenu(graphics);
                    break;
                case 18:
                    drawGameOptions(graphics);
                    break;
                case 19:
                    drawHelpTopic(graphics);
                    break;
                case 20:
                    drawTextScreen(graphics);
                    break;
                case 21:
                    drawControls(graphics);
                    break;
                case 25:
                    drawLanguageMenu(graphics);
                    break;
                case 98:
                    drawStory(graphics);
                    break;
                case 99:
                    drawSplash(graphics);
                    break;
                default:
                    break;
            }
            if (isEffectActive()) {
                switch (effectType) {
                    case 2:
                        drawImpacts(graphics, 0, screenHeight - softBarHeight);
                        break;
                    case 3:
                        drawImpacts(graphics, screenWidth - screenWidth / 4, screenHeight - softBarHeight);
                        break;
                    case 4:
                        drawImpacts(graphics, 0, 0);
                        break;
                    default:
                        break;
                }
            }
            if (effectState == 1) {
                setScreen((int) pendingScreen);
            }
            if (dialogVisible) {
                drawDialog(graphics);
            }
            return;
        } catch (Throwable error) {
            error.printStackTrace();
            return;
        }
    }

    private void drawCredits(Graphics graphics) {
        if (logoImage == null) {
            logoImage = Mid.loadImage("/COHLogo.png");
        }
        graphics.drawImage(logoImage, screenWidth >> 1, 2, 17);
        int space = screenHeight - headerHeight - softBarHeight;
        if (creditsIndex < LocalizedText.credits.length) {
            int centerX = screenWidth >> 1;
            int top = headerHeight + (space >> 1) - (Lines.linesHeight(textLines) >> 1);
            Mid.font.drawLines(graphics, textLines, marginX, top, 1);
            int halfLine = (contentWidth >> 1) - 20;
            int lineY = top + Mid.font.height;
            graphics.setColor(-1);
            graphics.drawLine(centerX - halfLine, lineY, centerX + halfLine, lineY);
            if (System.currentTimeMillis() > creditsTime) {
                creditsTime = System.currentTimeMillis() + 2000L;
                if (creditsIndex < LocalizedText.credits.length) {
                    creditsIndex++;
                    if (creditsIndex != LocalizedText.credits.length) {
                        textLines = Mid.font.wrap(LocalizedText.credits[creditsIndex], contentWidth);
                    } else if (Mid.version != null && Mid.version != "" && Mid.version.length() != 0) {
                        textLines = Mid.font.wrap(new StringBuffer().append(LocalizedText.creditsText).append(" \n\n")
                                .append(LocalizedText.versionLabel).append(" ").append(Mid.version)
                                .append(" \n\nsupport@publisher.example").toString(), contentWidth);
                    } else {
                        textLines = Mid.font.wrap(new StringBuffer().append(LocalizedText.creditsText)
                                .append(" \n\nsupport@publisher.example").toString(), contentWidth);
                    }
                }
            }
            return;
        }
        int top = headerHeight + (space >> 1) - (Lines.linesHeight(textLines) >> 1);
        Mid.font.drawLines(graphics, textLines, marginX, top, 1);
    }

    private void drawResults(Graphics graphics) {
        drawText(graphics);
        int y = screenHeight - softBarHeight - 2 - listHeight;
        int next = drawOption(graphics, LocalizedText.mainMenu, y, selected == 0, false);
        if (GameCanvas.tutorialMode) {
            drawOption(graphics, new StringBuffer().append(LocalizedText.replay).append(" ").append(LocalizedText.tutorial).toString(),
                    next, selected == 1, false);
            return;
        }
        if (GameCanvas.gameMode == 0) {
            if (missionWon) {
                if (hasNextMission) {
                    drawOption(graphics, new StringBuffer().append(LocalizedText.next).append(" ").append(LocalizedText.mission)
                            .toString(), next, selected == 1, false);
                } else {
                    drawOption(graphics, LocalizedText.aboutText.toUpperCase(), next, selected == 1, false);
                }
            } else {
                drawOption(graphics, new StringBuffer().append(LocalizedText.replay).append(" ").append(LocalizedText.mission).toString(),
                        next, selected == 1, false);
            }
            return;
        }
        drawOption(graphics, new StringBuffer().append(LocalizedText.replay).append(" ").append(LocalizedText.mission).toString(), next,
                selected == 1, false);
    }

    private void drawLoading(Graphics graphics) {
        if (GameCanvas.tutorialMode) {
            drawText(graphics);
            return;
        }
        if (!loadingDone) {
            if (hideLoadingText) {
                return;
            }
            int y = screenHeight >> 1;
            Mid.font.drawCentered(graphics, LocalizedText.loading, screenWidth >> 1, screenHeight >> 1);
            int hintY = y + Mid.font.height * 2;
            Mid.font.drawCentered(graphics, LocalizedText.pleaseWait, screenWidth >> 1, hintY);
            return;
        }
        drawText(graphics);
    }

    private void drawDifficulty(Graphics graphics) {
        int y = listTop() - Mid.font.height;
        Mid.font.drawCentered(graphics, new StringBuffer().append(LocalizedText.difficulty).append(":").toString(),
                screenWidth >> 1, y);
        int optionsY = y + Mid.font.height * 2;
        int next = drawOption(graphics, LocalizedText.easy, optionsY, selected == 0, false);
        drawOption(graphics, LocalizedText.hard, next, selected == 1, false);
    }

    private void drawDeployment(Graphics graphics) {
        int y = listTop();
        if (pickingUnit) {
            drawUnitPicker(graphics, 7);
            return;
        }
        byte side = GameCanvas.gameMode == 0 ? GameCanvas.SIDE_ONE : skirmishSide;
        if (listScrolls) {
            updateBlink();
            int next = drawScrollArrow(graphics, y, true);
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                String label;
                if (slots[row] == -99) {
                    label = LocalizedText.emptySlot;
                } else {
                    label = GameUnit.getUnitName(side, slots[row]);
                }
                next = drawOption(graphics, label, next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        for (int row = 0; row < itemCount; row++) {
            String label;
            if (slots[row] == -99) {
                label = LocalizedText.emptySlot;
            } else {
                label = GameUnit.getUnitName(side, slots[row]);
            }
            y = drawOption(graphics, label, y, selected == row, false);
        }
    }

    private void drawPlayMenu(Graphics graphics) {
        int y = listTop();
        int item = 0;
        String quick = new StringBuffer().append(LocalizedText.quick).append(" ").append(LocalizedText.battle).toString();
        int next = drawOption(graphics, quick, y, selected == item++, false);
        String tutorial = new StringBuffer().append(LocalizedText.play).append(" ").append(LocalizedText.tutorial).toString();
        next = drawOption(graphics, tutorial, next, selected == item++, false);
        if (canContinue) {
            String resume = new StringBuffer().append(LocalizedText.continueText).append(" ").append(LocalizedText.campaign).toString();
            next = drawOption(graphics, resume, next, selected == item++, false);
        }
        next = drawOption(graphics, new StringBuffer().append(LocalizedText.newText).append(" ").append(LocalizedText.campaign).toString(),
                next, selected == item++, false);
        drawOption(graphics, new StringBuffer().append(LocalizedText.skirmish).append(" ").append(LocalizedText.battle).toString(), next,
                selected == item, false);
    }

    private void drawHelpMenu(Graphics graphics) {
        int item = 0;
        int y = listTop();
        if (listScrolls) {
            int next = drawScrollArrow(graphics, y, true);
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                next = drawOption(graphics, LocalizedText.helpTopics[row], next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        while (item < itemCount) {
            y = drawOption(graphics, LocalizedText.helpTopics[item], y, selected == item++, false);
        }
    }

    private void drawHelpTopic(Graphics graphics) {
        int centerX = screenWidth >> 1;
        int y = headerHeight + (Mid.font.height >> 1) + 2;
        Mid.font.drawCentered(graphics, LocalizedText.helpTopics[selected], centerX, y);
        Mid.iconFont.drawChar(graphics, '\u0004', 10, y);
        int rightX = screenWidth - 10 - (Mid.iconFont.charWidth('\u0005') - 1);
        Mid.iconFont.drawChar(graphics, '\u0005', rightX, y);
        drawText(graphics);
    }

    private void drawGameMenu(Graphics graphics) {
        int y = listTop();
        updateBlink();
        if (listScrolls) {
            int next = drawScrollArrow(graphics, y, true);
            String label = "";
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                switch (row) {
                    case 0:
                        label = LocalizedText.resume.toUpperCase();
                        break;
                    case 1:
                        label = LocalizedText.options.toUpperCase();
                        break;
                    case 2:
                        label = LocalizedText.help.toUpperCase();
                        break;
                    case 3:
                        label = LocalizedText.objectives.toUpperCase();
                        break;
                    case 4:
                        label = LocalizedText.controls.toUpperCase();
                        break;
                    case 5:
                        label = new StringBuffer().append(LocalizedText.end).append(" ").append(LocalizedText.game.toUpperCase())
                                .toString();
                        break;
                    default:
                        break;
                }
                next = drawOption(graphics, label, next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        int next = drawOption(graphics, LocalizedText.resume.toUpperCase(), y, selected == 0, false);
        next = drawOption(graphics, LocalizedText.options.toUpperCase(), next, selected == 1, false);
        next = drawOption(graphics, LocalizedText.help.toUpperCase(), next, selected == 2, false);
        next = drawOption(graphics, LocalizedText.objectives.toUpperCase(), next, selected == 3, false);
        next = drawOption(graphics, LocalizedText.controls.toUpperCase(), next, selected == 4, false);
        drawOption(graphics, new StringBuffer().append(LocalizedText.end).append(" ").append(LocalizedText.game.toUpperCase()).toString(),
                next, selected == 5, false);
    }

    private void drawControls(Graphics graphics) {
        int y = listTop();
        graphics.drawImage(GameCanvas.dialogImage, screenWidth >> 1, y, 3);
        int top = headerHeight + 2;
        Mid.font.drawCentered(graphics, GameCanvas.missionName(GameCanvas.missionIndex), GameCanvas.canvasWidth >> 1, top);
    }

    private void drawGameOptions(Graphics graphics) {
        int y = listTop();
        int next = drawOption(graphics, new StringBuffer().append(LocalizedText.vibrationLabel).append(": ")
                .append(Mid.vibration ? LocalizedText.on : LocalizedText.off).toString(), y, selected == 0, false);
        drawOption(graphics, new StringBuffer().append(LocalizedText.hintsLabel).append(": ").append(Mid.hints ? LocalizedText.on : LocalizedText.off)
                .toString(), next, selected == 1, false);
    }

    private void drawTextScreen(Graphics graphics) {
        drawText(graphics);
    }

    private void drawLanguageMenu(Graphics graphics) {
        if (logoImage == null) {
            logoImage = Mid.loadImage("/COHLogo.png");
        }
        graphics.drawImage(logoImage, screenWidth >> 1, 2, 17);
        int y = listTop();
        if (listScrolls) {
            int next = drawScrollArrow(graphics, y, true);
            String label = "";
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                switch (row) {
                    case 0:
                        label = "English";
                        break;
                    case 1:
                        label = "Francais";
                        break;
                    case 2:
                        label = "Italiano";
                        break;
                    case 3:
                        label = "Deutsch";
                        break;
                    case 4:
                        label = "Espanol";
                        break;
                    default:
                        break;
                }
                next = drawOption(graphics, label, next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
        } else {
            drawOption(graphics, "Espanol",
                    drawOption(graphics, "Deutsch",
                    drawOption(graphics, "Italiano",
                    drawOption(graphics, "Francais", drawOption(graphics, "English", y, selected == 0, false),
                    selected == 1, false), selected == 2, false),
                    selected == 3, false), selected == 4, false);
        }
        if (!inOptions) {
            int iconY = screenHeight - Mid.iconFont.height;
            Renderer.buffer = new StringBuffer();
            Renderer.buffer.append('\u0014');
            Mid.iconFont.drawString(graphics, Renderer.buffer.toString(), 1, iconY, 4);
        }
    }

    private void drawSplash(Graphics graphics) {
        currentTime = System.currentTimeMillis();
        if (currentTime >= splashTime + 2000L && (effectState != 0 || effectType != 4)) {
            requestScreen((byte) 99, true);
            return;
        }
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (showLogos) {
            graphics.drawImage(splashImages[splashIndex], screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    void drawMainMenu(Graphics graphics) {
        int y = listTop();
        if (listScrolls) {
            int next = drawScrollArrow(graphics, y, true);
            String label = "";
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                boolean named = false;
                switch (row) {
                    case 0:
                        label = LocalizedText.play.toUpperCase();
                        named = true;
                        break;
                    case 1:
                        label = LocalizedText.options.toUpperCase();
                        named = true;
                        break;
                    case 2:
                        label = LocalizedText.help.toUpperCase();
                        named = true;
                        break;
                    case 3:
                        label = LocalizedText.aboutText.toUpperCase();
                        named = true;
                        break;
                    default:
                        break;
                }
                if (!named && row == itemCount - 1) {
                    label = LocalizedText.exit.toUpperCase();
                }
                next = drawOption(graphics, label, next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        int next = drawOption(graphics, LocalizedText.play.toUpperCase(), y, selected == 0, false);
        next = drawOption(graphics, LocalizedText.options.toUpperCase(), next, selected == 1, false);
        next = drawOption(graphics, LocalizedText.help.toUpperCase(), next, selected == 2, false);
        next = drawOption(graphics, LocalizedText.aboutText.toUpperCase(), next, selected == 3, false);
        drawOption(graphics, LocalizedText.exit.toUpperCase(), next, selected == 4, false);
    }

    private void drawBriefing(Graphics graphics) {
        int centerX = screenWidth >> 1;
        int top = headerHeight + 2;
        if (mapImage == null) {
            mapImage = Mid.loadImage("/europeMap.png");
        }
        if (pinImage == null) {
            pinImage = Mid.loadImage("/pinflag.png");
        }
        graphics.drawImage(mapImage, centerX, top, 17);
        byte current = GameCanvas.gameMode == 0 ? Mid.campaignProgress : skirmishMap;
        int mapLeft = centerX - (mapImage.getWidth() >> 1);
        if (GameCanvas.gameMode == 0) {
            for (int k = 0; k < 6; k++) {
                int pinLeft = mapLeft + pinX[k];
                int pinBottom = top + pinY[k];
                if (k == current) {
                    updateBlink();
                    if (!blinkOn) {
                        graphics.setClip(pinLeft, pinBottom - pinImage.getHeight(), pinImage.getWidth() >> 1,
                                pinImage.getHeight());
                        graphics.drawImage(pinImage, pinLeft, pinBottom, 36);
                    }
                } else if (k < current) {
                    graphics.setClip(pinLeft, pinBottom - pinImage.getHeight(), pinImage.getWidth() >> 1,
                            pinImage.getHeight());
                    graphics.drawImage(pinImage, pinLeft, pinBottom, 36);
                } else {
                    graphics.setClip(pinLeft, pinBottom - pinImage.getHeight(), pinImage.getWidth() >> 1,
                            pinImage.getHeight());
                    byte halfWidth = (byte) (pinImage.getWidth() >> 1);
                    graphics.drawImage(pinImage, pinLeft - halfWidth, pinBottom, 36);
                }
            }
        } else {
            int pinLeft = mapLeft + pinX[current];
            int pinBottom = top + pinY[current];
            graphics.setClip(pinLeft, pinBottom - pinImage.getHeight(), pinImage.getWidth() >> 1, pinImage.getHeight());
            int frameOffset = skirmishSide == GameCanvas.SIDE_ONE ? 0 : pinImage.getWidth() >> 1;
            graphics.drawImage(pinImage, pinLeft - (byte) frameOffset, pinBottom, 36);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawText(graphics);
    }

    private void drawNameEntry(Graphics graphics) {
        int promptY = headerHeight + Mid.font.height * 3;
        Mid.font.drawCentered(graphics, LocalizedText.enterName, screenWidth >> 1, promptY - 2);
        int hintY = promptY + Mid.font.height;
        Mid.font.drawCentered(graphics, LocalizedText.nameHint, screenWidth >> 1, hintY - 2);
        int fieldY = hintY + Mid.font.height * 2;
        graphics.setColor(0);
        int savedMargin = marginX;
        marginX = 0;
        graphics.fillRect(marginX, fieldY - (Mid.font.height >> 1), screenWidth - marginX * 2 - 1,
                Mid.font.height * 2 - 3);
        graphics.setColor(-1);
        graphics.drawRect(marginX, fieldY - (Mid.font.height >> 1), screenWidth - marginX * 2 - 1,
                Mid.font.height * 2 - 3);
        marginX = savedMargin;
        int centerX = screenWidth >> 1;
        nameText = String.valueOf(nameChars);
        Mid.font.charSpacing = Mid.font.charWidth('_');
        int charX = centerX - (Mid.font.stringWidth(nameText) >> 1);
        for (int k = 0; k < 15; k++) {
            if (k == cursor) {
                updateBlink();
                if (blinkOn) {
                    Mid.font.drawChar(graphics, nameChars[k] == ' ' ? '_' : nameChars[k], charX, fieldY);
                } else {
                    Mid.font.drawChar(graphics, ' ', charX, fieldY);
                }
            } else {
                Mid.font.drawChar(graphics, nameChars[k] == ' ' ? '_' : nameChars[k], charX, fieldY);
            }
            charX += nameChars[k] == ' ' ? Mid.font.charWidth('_') : Mid.font.charWidth(nameChars[k]);
        }
        Mid.font.charSpacing = 3;
    }

    private void drawOptions(Graphics graphics) {
        int y = listTop();
        if (listScrolls) {
            int next = drawScrollArrow(graphics, y, true);
            String label = "";
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                if (row == 0) {
                    label = new StringBuffer().append(LocalizedText.soundLabel).append(": ").append(Mid.sound ? LocalizedText.on : LocalizedText.off)
                            .toString();
                }
                if (row == 1) {
                    label = new StringBuffer().append(LocalizedText.vibrationLabel).append(": ")
                            .append(Mid.vibration ? LocalizedText.on : LocalizedText.off).toString();
                }
                if (row == 2) {
                    label = LocalizedText.nameOption;
                }
                if (row == 3) {
                    label = new StringBuffer().append(LocalizedText.hintsLabel).append(": ").append(Mid.hints ? LocalizedText.on : LocalizedText.off)
                            .toString();
                }
                if (row == 4) {
                    label = LocalizedText.language;
                }
                next = drawOption(graphics, label, next, selected == row, false);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        int next = drawOption(graphics, new StringBuffer().append(LocalizedText.soundLabel).append(": ")
                .append(Mid.sound ? LocalizedText.on : LocalizedText.off).toString(), y, selected == 0, false);
        next = drawOption(graphics, new StringBuffer().append(LocalizedText.vibrationLabel).append(": ")
                .append(Mid.vibration ? LocalizedText.on : LocalizedText.off).toString(), next, selected == 1, false);
        next = drawOption(graphics, LocalizedText.nameOption, next, selected == 2, false);
        next = drawOption(graphics, new StringBuffer().append(LocalizedText.hintsLabel).append(": ")
                .append(Mid.hints ? LocalizedText.on : LocalizedText.off).toString(), next, selected == 3, false);
        drawOption(graphics, LocalizedText.language, next, selected == 4, false);
    }

    private void drawReinforcements(Graphics graphics) {
        int y = listTop();
        int left = (screenWidth >> 1) - (optionWidth >> 1);
        if (optionImage == null) {
            optionImage = Mid.loadImage("/selOption.png");
        }
        drawFrame(graphics, optionImage, (byte) 20, left, y, optionWidth, optionImage.getHeight(), true, true, true);
        int centerX = screenWidth >> 1;
        int nameY = listTop() + optionHeightFor((byte) 0) / 2 - (Mid.font.height >> 1);
        Mid.font.drawCentered(graphics, LocalizedText.messages[reinforcementIndex], centerX, nameY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int iconY = listTop() + optionHeightFor((byte) 0) + 2;
        if (bordersImage == null) {
            bordersImage = Mid.loadImage("/borders.png");
        }
        graphics.drawImage(bordersImage, centerX, iconY, 17);
        iconY += 3;
        int iconCenter = screenWidth >> 1;
        graphics.setClip(iconCenter - iconSize / 2, iconY, iconSize, iconSize);
        int iconLeft = iconCenter - (iconSize >> 1);
        graphics.drawImage(reinforcementIcons, iconLeft - reinforcementIndex * iconSize, iconY, 20);
        drawTextAt(graphics, listTop() + optionHeightFor((byte) 0) + 2 + borderHeight + 2);
        updateBlink();
        if (blinkOn) {
            int arrowY = listTop() + optionHeightFor((byte) 0) + 2 + iconSize / 2 - Mid.iconFont.height / 2;
            int leftArrowX = (screenWidth >> 1) - (iconSize >> 1) - 2 - Mid.iconFont.charWidth('\u0004');
            Mid.iconFont.drawChar(graphics, '\u0004', leftArrowX, arrowY);
            int rightArrowX = (screenWidth >> 1) + (iconSize >> 1) + 2;
            Mid.iconFont.drawChar(graphics, '\u0005', rightArrowX, arrowY);
        }
    }

    private void drawSkirmishSetup(Graphics graphics) {
        int y = listTop();
        if (listScrolls) {
            updateBlink();
            int next = drawScrollArrow(graphics, y, true);
            String label = "";
            for (int row = listScrollStart; row < listScrollEnd; row++) {
                switch (row) {
                    case 0:
                        label = LocalizedText.difficulty.toUpperCase();
                        if (GameCanvas.hardMode == 0) {
                            optionValue = LocalizedText.easy;
                            break;
                        }
                        optionValue = LocalizedText.hard;
                        break;
                    case 1:
                        optionValue = GameCanvas.missionName(skirmishMap);
                        label = LocalizedText.mission.toUpperCase();
                        break;
                    case 2:
                        if (skirmishSide == GameCanvas.SIDE_ONE) {
                            optionValue = LocalizedText.allies.toUpperCase();
                        } else {
                            optionValue = LocalizedText.axis.toUpperCase();
                        }
                        label = LocalizedText.side.toUpperCase();
                        break;
                    default:
                        break;
                }
                next = drawSetting(graphics, next, label, optionValue, selected == row, true);
            }
            drawScrollArrow(graphics, next, false);
            return;
        }
        if (GameCanvas.hardMode == 0) {
            optionValue = LocalizedText.easy;
        } else {
            optionValue = LocalizedText.hard;
        }
        int next = drawSetting(graphics, y, LocalizedText.difficulty.toUpperCase(), optionValue, selected == 0, true);
        optionValue = GameCanvas.missionName(skirmishMap);
        next = drawSetting(graphics, next, LocalizedText.mission.toUpperCase(), optionValue, selected == 1, true);
        if (skirmishSide == GameCanvas.SIDE_ONE) {
            optionValue = LocalizedText.allies.toUpperCase();
        } else {
            optionValue = LocalizedText.axis.toUpperCase();
        }
        drawSetting(graphics, next, LocalizedText.side.toUpperCase(), optionValue, selected == 2, true);
    }

    private void drawSoundPrompt(Graphics graphics) {
        drawText(graphics);
    }

    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(logoImage, screenWidth >> 1, 2, 17);
        if (System.currentTimeMillis() > splashTime) {
            if (storyY > screenHeight / 2) {
                storyY -= 2;
                drawTextAt(graphics, storyY);
                return;
            }
            updateBlink();
            if (blinkOn || isEffectActive()) {
                drawTextAt(graphics, storyY);
            }
        }
    }

    static final void resetBlink() {
        blinkTime = System.currentTimeMillis();
        blinkOn = true;
    }

    private void clearLabels() {
        leftLabel = "";
        rightLabel = "";
        optionValue = "";
    }

    private boolean selectNext() {
        if (itemCount < 2) {
            return false;
        }
        if (selected < itemCount - 1) {
            selected++;
        } else {
            selected = 0;
        }
        resetBlink();
        return true;
    }

    private void selectPrevious() {
        if (itemCount == 0) {
            return;
        }
        if (selected > 0) {
            selected--;
        } else {
            selected = (byte) (itemCount - 1);
        }
        blinkOn = true;
        blinkTime = System.currentTimeMillis();
    }

    void setScreen(int id) {
        selected = 0;
        itemCount = 0;
        listHeight = 0;
        titleText = "";
        clearLabels();
        previousScreen = screen;
        screen = (byte) id;
        resetBlink();
        effectState = 2;
        switch (screen) {
            case 0:
                titleText = LocalizedText.mainMenu.toUpperCase();
                itemCount = 5;
                listHeight = listHeightFor(screen);
                splashImages = null;
                textLines = null;
                gameMenuOpen = false;
                inOptions = false;
                campaignAdvanced = false;
                continuingCampaign = false;
                GameCanvas.tutorialMode = false;
                GameCanvas.gameMode = -99;
                logoImage = null;
                System.gc();
                GameCanvas.hideMode = 0;
                layoutList(screen);
                setSoftLabels("", LocalizedText.select);
                return;
            case 1:
                titleText = LocalizedText.options.toUpperCase();
                itemCount = 3;
                itemCount++;
                itemCount++;
                listHeight = listHeightFor(screen);
                inOptions = true;
                setSoftLabels(LocalizedText.back, LocalizedText.select);
                layoutList(screen);
                return;
            case 2:
                titleText = LocalizedText.help.toUpperCase();
                if (previousScreen == 0) {
                    LocalizedText.helpTopics = new String[]{LocalizedText.helpTopic1, LocalizedText.helpTopic2, LocalizedText.helpTopic3, LocalizedText.helpTopic4,
                            LocalizedText.helpTopic5, LocalizedText.helpTopic6, LocalizedText.helpTopic7, LocalizedText.helpTopic8, LocalizedText.helpTopic9,
                            LocalizedText.helpTopic10, LocalizedText.helpTopic11, LocalizedText.helpTopic12, LocalizedText.helpTopic13};
                    LocalizedText.helpTexts = new String[]{LocalizedText.helpText1, LocalizedText.helpText2, LocalizedText.helpText3, LocalizedText.helpText4,
                            LocalizedText.helpText5, LocalizedText.helpText6, LocalizedText.helpText7, LocalizedText.helpText8, LocalizedText.helpText9,
                            LocalizedText.helpText10, LocalizedText.helpText11, LocalizedText.helpText12, LocalizedText.helpText13};
                }
                itemCount = (byte) LocalizedText.helpTopics.length;
                listHeight = listHeightFor(screen);
                setSoftLabels(LocalizedText.back, LocalizedText.select);
                layoutList(screen);
                return;
            case 3:
                listHeight = listHeightFor((byte) 3);
                if (!campaignAdvanced) {
                    setSoftLabels(LocalizedText.back, "");
                } else {
                    setSoftLabels(LocalizedText.mainMenu, "");
                }
                creditsIndex = 0;
                creditsTime = System.currentTimeMillis() + 2000L;
                textLines = Mid.font.wrap(LocalizedText.credits[creditsIndex], contentWidth);
                return;
            case 4:
                titleText = LocalizedText.playTitle;
                itemCount = 4;
                if (canContinue) {
                    itemCount++;
                }
                listHeight = listHeightFor(screen);
                continuingCampaign = false;
                GameCanvas.gameMode = -99;
                layoutList(screen);
                setSoftLabels(LocalizedText.back, LocalizedText.select);
                return;
            case 5:
                titleText = LocalizedText.skirmish.toUpperCase();
                itemCount = 3;
                listHeight = listHeightFor(screen);
                GameCanvas.hardMode = 0;
                skirmishMap = 0;
                skirmishSide = GameCanvas.SIDE_ONE;
                Mid.flags[0] = true;
                layoutList(screen);
                setSoftLabels(LocalizedText.back, LocalizedText.next);
                return;
            case 6:
                titleText = LocalizedText.objectives.toUpperCase();
                if (GameCanvas.gameMode == 0) {
                    setText(new StringBuffer().append(LocalizedText.mission).append(": ").append(GameCanvas.missionName(Mid.campaignProgress))
                            .append(" \n\n").append(LocalizedText.summaries[Mid.campaignProgress]).toString(), marginX,
                            headerHeight + 2, contentWidth, screenHeight - softBarHeight - headerHeight - 2, false);
                } else {
                    setText(GameCanvas.buildStatusText(skirmishMap), marginX, headerHeight + 2, contentWidth,
                            screenHeight - softBarHeight - headerHeight - 2, false);
                }
                setSoftLabels(LocalizedText.back, LocalizedText.next);
                return;
            case 7:
                {
                    boolean changed = false;
                    if (GameCanvas.tutorialMode) {
                        titleText = LocalizedText.tutorial.toUpperCase();
                        itemCount = 2;
                        listHeight = listHeightFor(screen);
                        setText(buildResults(missionWon), marginX, headerHeight + 2, contentWidth,
                                screenHeight - (softBarHeight + headerHeight + 2) - listHeight, true);
                        Mid.bonusUnlocked = true;
                        Mid.saveSettings();
                        setSoftLabels("", LocalizedText.select);
                        return;
                    }
                    titleText = LocalizedText.results.toUpperCase();
                    itemCount = 2;
                    listHeight = listHeightFor(screen);
                    setText(buildResults(missionWon), marginX, headerHeight + 2, contentWidth,
                            screenHeight - (softBarHeight + headerHeight + 2) - listHeight, true);
                    hasNextMission = false;
                    if (missionWon && GameCanvas.gameMode == 0) {
                        if (GameCanvas.missionIndex == 5) {
                            hasNextMission = false;
                            Mid.clearSavedGame();
                            Mid.campaignProgress = 0;
                            Mid.saveSettings();
                            showCampaignComplete = true;
                        } else {
                            hasNextMission = true;
                            selected = 1;
                        }
                        Mid.flags[GameCanvas.missionIndex] = true;
                        if (hasNextMission && Mid.campaignProgress + 1 < 6) {
                            Mid.campaignProgress++;
                        }
                        canContinue = true;
                        changed = true;
                    }
                    if (score > Mid.bestScores[GameCanvas.missionIndex]) {
                        showNewRecord = true;
                        Mid.bestScores[GameCanvas.missionIndex] = (short) score;
                        changed = true;
                    }
                    score = 0;
                    resultDetail = null;
                    if (GameCanvas.missionIndex == 0 && !Mid.bonusUnlocked) {
                        showUnlock = true;
                        Mid.bonusUnlocked = true;
                        changed = true;
                    }
                    showPendingNotice();
                    if (changed) {
                        Mid.saveSettings();
                    }
                    setSoftLabels("", LocalizedText.select);
                    return;
                }
            case 8:
                titleText = LocalizedText.nameTitle.toUpperCase();
                if (previousScreen == 1) {
                    setSoftLabels(LocalizedText.cancel, LocalizedText.done);
                } else {
                    setSoftLabels("", LocalizedText.done);
                }
                resetName();
                return;
            case 9:
                titleText = LocalizedText.difficulty.toUpperCase();
                itemCount = 2;
                listHeight = listHeightFor(screen);
                textLines = null;
                setSoftLabels(LocalizedText.back, LocalizedText.select);
                return;
            case 10:
                if (GameCanvas.tutorialMode) {
                    titleText = LocalizedText.tutorial.toUpperCase();
                    setText(LocalizedText.helpTexts[GameCanvas.dayCount], marginX, headerHeight + 2, contentWidth,
                            screenHeight - softBarHeight - headerHeight - 2, false);
                    setSoftLabels("", LocalizedText.continueText);
                    return;
                }
                titleText = LocalizedText.loadingTitle.toUpperCase();
                setSoftLabels(LocalizedText.back, "");
                return;
            case 11:
                titleText = LocalizedText.soundTitle;
                itemCount = 2;
                listHeight = listHeightFor(screen);
                setText(new StringBuffer().append(LocalizedText.soundPrompt).append(" \n\n").append(LocalizedText.soundQuestion).toString(),
                        marginX, headerHeight + 8, contentWidth, screenHeight - softBarHeight - (headerHeight + 8), true);
                setSoftLabels(LocalizedText.no, LocalizedText.yes);
                return;
            case 13:
                if (viewingHelpTopic) {
                    titleText = LocalizedText.help.toUpperCase();
                    setSoftLabels(LocalizedText.back, "");
                    return;
                }
                titleText = LocalizedText.prologueTitle.toUpperCase();
                prologuePage++;
                if (prologuePage == 0) {
                    Mid.campaignProgress = 0;
                }
                if (prologuePage < LocalizedText.prologuePages.length) {
                    setText(LocalizedText.prologuePages[prologuePage], marginX, headerHeight + 2, contentWidth,
                            screenHeight - softBarHeight - headerHeight - 2, false);
                } else {
                    setScreen(9);
                }
                setSoftLabels(LocalizedText.back, LocalizedText.next);
                return;
            case 14:
                titleText = LocalizedText.briefing.toUpperCase();
                itemCount = 0;
                listHeight = listHeightFor(screen);
                if (previousScreen == 9) {
                    Mid.saveSettings();
                }
                if (GameCanvas.gameMode == 0) {
                    showCampaignBriefing(Mid.campaignProgress);
                } else {
                    showSkirmishBriefing();
                }
                if (!campaignAdvanced) {
                    setSoftLabels(LocalizedText.back, LocalizedText.next);
                    return;
                }
                setSoftLabels(LocalizedText.mainMenu, LocalizedText.next);
                return;
            case 15:
                openReinforcements();
                return;
            case 16:
                titleText = LocalizedText.deployment.toUpperCase();
                pickingUnit = false;
                slotIndex = 0;
                unitChoice = 0;
                if (GameCanvas.gameMode == 0) {
                    setupDeployment(Mid.campaignProgress);
                } else {
                    setupDeployment(skirmishMap);
                }
                if (!Mid.deployHintShown) {
                    showMessage(LocalizedText.deployHintTitle, LocalizedText.deployHint);
                    Mid.deployHintShown = true;
                    Mid.saveSettings();
                }
                layoutList(screen);
                setSoftLabels(LocalizedText.back, LocalizedText.start.toUpperCase());
                return;
            case 17:
                titleText = new StringBuffer().append(LocalizedText.game.toUpperCase()).append(" ").append(LocalizedText.menu.toUpperCase())
                        .toString();
                itemCount = 6;
                layoutList(screen);
                setSoftLabels("", LocalizedText.select);
                return;
            case 18:
                titleText = new StringBuffer().append(LocalizedText.game.toUpperCase()).append(" ")
                        .append(LocalizedText.options.toUpperCase()).toString();
                itemCount = 2;
                layoutList(screen);
                setSoftLabels(LocalizedText.back, LocalizedText.select);
                return;
            case 19:
                titleText = LocalizedText.help.toUpperCase();
                itemCount = (byte) LocalizedText.helpTexts.length;
                setText(LocalizedText.helpTexts[selected], marginX, headerHeight + Mid.font.height * 2 + 2, contentWidth,
                        screenHeight - softBarHeight - headerHeight - Mid.font.height * 2 - 2, false);
                setSoftLabels(LocalizedText.back, "");
                return;
            case 20:
                titleText = LocalizedText.objectives.toUpperCase();
                if (GameCanvas.gameMode == 0) {
                    setText(new StringBuffer().append(LocalizedText.mission).append(": ").append(GameCanvas.missionName(GameCanvas.missionIndex))
                            .append(" \n\n").append(LocalizedText.summaries[GameCanvas.missionIndex]).toString(), marginX,
                            headerHeight + 2, contentWidth, screenHeight - softBarHeight - headerHeight - 2, false);
                } else {
                    setText(GameCanvas.buildStatusText(GameCanvas.missionIndex), marginX, headerHeight + 2, contentWidth,
                            screenHeight - softBarHeight - headerHeight - 2, false);
                }
                setSoftLabels(LocalizedText.back, "");
                return;
            case 21:
                titleText = LocalizedText.controls.toUpperCase();
                Mid.game.view.buildMinimap(contentWidth, screenHeight - headerHeight - softBarHeight - 20);
                setSoftLabels(LocalizedText.back, "");
                return;
            case 25:
                titleText = "";
                itemCount = 5;
                listHeight = listHeightFor(screen);
                layoutList(screen);
                if (inOptions) {
                    setSoftLabels(LocalizedText.back, LocalizedText.select);
                    return;
                }
                break;
            case 97:
                titleText = LocalizedText.introTitle;
                setText(LocalizedText.introText, marginX, headerHeight + 2, contentWidth,
                        screenHeight - softBarHeight - headerHeight - 2, false);
                setSoftLabels("", LocalizedText.next);
                break;
            case 98:
                splashImages = null;
                System.gc();
                splashTime = System.currentTimeMillis() + 300L;
                storyY = screenHeight;
                setText(LocalizedText.storyText, 0, storyY, screenWidth, screenHeight, true);
                setSoftLabels("", "");
                return;
            case 99:
                lastKey = Integer.MAX_VALUE;
                splashIndex++;
                splashTime = System.currentTimeMillis();
                if (splashIndex == 0) {
                    return;
                }
                if (splashIndex < 2) {
                    return;
                }
                splashDone = true;
                splashIndex = 1;
                if (Mid.languageChosen && !Mid.languageLoaded) {
                    Mid.loadLanguage(Mid.languageId, false);
                }
                setScreen((int) startupScreen());
                return;
            case 100:
                clearLabels();
                unitPanelImage = null;
                if (reinforcementIcons == null && previousScreen != 15) {
                    mapImage = null;
                    if (GameCanvas.tutorialMode) {
                        Mid.game.startMission((byte) -99, (byte) -99, null);
                        return;
                    }
                    if (GameCanvas.gameMode == 0) {
                        Mid.game.startMission(Mid.campaignProgress, GameCanvas.SIDE_ONE, selection);
                        return;
                    }
                    if (GameCanvas.gameMode == 1) {
                        if (replayMission) {
                            replayMission = false;
                            Mid.game.startMission(GameCanvas.missionIndex, GameCanvas.side, selection);
                        } else {
                            Mid.game.startMission(skirmishMap, skirmishSide, selection);
                        }
                        return;
                    }
                    break;
                }
                reinforcementIcons = null;
                Mid.game.applyReinforcement(reinforcementIndex);
                return;
            default:
                break;
        }
    }

    private void setSoftLabels(String right, String left) {
        leftLabel = left;
        rightLabel = right;
    }

    static final void showMessage(String title, String message) {
        openDialog(title, message);
        dialogKind = 1;
    }

    static final void showQuestion(String title, String message, boolean yesSelected) {
        openDialog(title, message);
        dialogKind = 2;
        dialogYes = yesSelected;
    }

    static final boolean scrollText(int key) {
        if (!textScrolls) {
            return false;
        }
        if (key != 50 && key != -1) {
            if (key != 56 && key != -2) {
                return false;
            }
            if (textScrollEnd + 1 <= textLines.size()) {
                textScrollStart++;
                textScrollEnd++;
            }
            return true;
        }
        if (textScrollStart - 1 >= 0) {
            textScrollStart--;
            textScrollEnd--;
        }
        return true;
    }

    static final void drawFrame(Graphics graphics, Image image, byte tile, int x, int y, int width, int height,
            boolean top, boolean studs, boolean inset) {
        int studOffset = 7;
        if (inset) {
            studOffset += 2;
        }
        if (top) {
            graphics.setClip(x, y, tile, height);
            graphics.drawImage(image, x, y, 20);
            for (int tileX = x + tile; tileX < x + width - tile; tileX += tile) {
                graphics.setClip(tileX, y, tile, height);
                graphics.drawImage(image, tileX - tile, y, 20);
            }
            int right = x + width;
            graphics.setClip(right - tile, y, tile, height);
            graphics.drawImage(image, right, y, 24);
            if (studs) {
                drawStud(graphics, x + studOffset, y + studOffset);
                drawStud(graphics, x + width - studOffset, y + studOffset);
            }
            return;
        }
        graphics.setClip(x, y - height, tile, height);
        graphics.drawImage(image, x, y, 36);
        for (int tileX = x + tile; tileX < x + width - tile; tileX += tile) {
            graphics.setClip(tileX, y - height, tile, height);
            graphics.drawImage(image, tileX - tile, y, 36);
        }
        int right = x + width;
        graphics.setClip(right - tile, y - height, tile, height);
        graphics.drawImage(image, right, y, 40);
        if (studs) {
            drawStud(graphics, x + studOffset, y - (studOffset + 1));
            drawStud(graphics, x + width - studOffset, y - (studOffset + 1));
        }
    }

    static final void requestScreen(byte id, boolean withEffect) {
        pendingScreen = id;
        if (withEffect) {
            startEffect(lastKey);
            return;
        }
        effectState = 1;
    }

    static final void updateBlink() {
        if (System.currentTimeMillis() - blinkTime > blinkInterval) {
            blinkOn = !blinkOn;
            blinkTime = System.currentTimeMillis();
        }
    }
}
