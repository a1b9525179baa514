import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  final static int MAX_ACTORS = 512;
  final static int SPRITE_XIII = 19;
  final static int SPRITE_JONES = 20;

  static String title = "";
  static int popupHeight;
  static String resourcePath;
  static int resourceCount;
  static int[] resourceOffsets;
  static int[] resourceSizes;
  static int resourceHeaderSize;
  static Actor jonesActor;
  static boolean jonesActive;
  static Actor focusActor;
  static Actor xiiiActor;
  static byte[] overlayTiles;
  static boolean mapDrawn;
  static boolean finalChapter;
  static boolean soundOn;
  static boolean timerPaused;
  static int menuMode;
  static Image arrowImage;
  static int fadeLevel;
  static int fadeSpeed;
  static int counter;
  static int cameraOffsetY;
  static int cameraX;
  static int cameraY;
  static boolean[] cheatFlags;
  static byte[] tileAttrs;
  static byte[] overlayAttrs;
  static int lives;
  static int chapter;
  static int itemIcon;
  static int textOffset;
  static int textPage;
  static int inputLockTimer;
  static byte[] palette;
  static Image[] fontImages;
  static byte[] charHeights;
  static byte[] charWidths;
  static short fontIndex;
  static Graphics bufferGraphics;
  static int helpPage;
  static int messageIndex;
  static int messageHeight;
  static int messageState;
  static int messageTimer;
  static int[] messageShown;
  static Image mapImage;
  static Image[] tilesetImages;
  static Image hudImage;
  static byte hudState;
  static SpriteSheet hudSprite;
  static int keysHeld;
  static int keysPressed;
  static int keysReleased;
  static int keyEvents;
  static int[] messageTypes;
  static String[] messages;
  static Actor worldActor;
  static byte[][] soldierPalettes;
  static byte[][] soldierPaletteRows;
  static int maxChapter;
  static int loadProgress;
  static int loadStep;
  static Image portraitImage;
  static int[] cameraTarget;
  static boolean cameraLocked;
  static int introFrame;
  static byte[] tileMap;
  static byte[] tileMapOverlay;
  static int menuCursor;
  static int menuState;
  static int frameCount;
  static int mapWidth;
  static int mapHeight;
  static int tileCount;
  static int overlayTileCount;
  static long lastTime;
  static Actor[] actors;
  static int drawPass;
  static short[] palette1;
  static short[] palette2;
  static boolean playerDying;
  static boolean messageActive;
  static boolean loading;
  static Random random;
  static boolean startFlip;
  static boolean startFixed;
  static int startX;
  static int startY;
  static String codeEntered;
  static String secretCode;
  static int codeIndex;
  static int spawnCount;
  static int spawnTimer;
  static int spawnMode;
  static int spawnRate;
  static Image picture;
  static int gameState;
  static int[] stats;
  static public GameCanvas instance;
  static int overlayTileWidth;
  static int[] tilesetTable;
  static int tilesetWidth;
  static int stateFrame;
  static int blinkCounter;
  static int[] ammo;
  static boolean[] slotActive;
  static int weapon;
  static boolean soundReady;
  static int[] mapHeader;
  static int tileX;
  static int tileY;
  static String leftHint;
  static String softLeft;
  static String softMenu;
  static String softNext;
  static String softPrevious;
  static String softSelect;
  static String softNone;
  static int[] tilesetColorCounts;
  static byte[] mapData;
  static int mapPos;
  static Font smallFont;
  static Font bigFont;
  static int objectType;
  static int[] imageSizes;
  static int[] imageOffsets;
  static short lastDeaths = 0;
  static int progress;
  static boolean mapLoaded;
  static int pendingMusic;
  public static Player[] players;
  static int playingMusic;
  static String[] modeItems;
  static String[] pauseItems;
  static String[] soundLabels;
  static String[] mainMenuItems;
  static String[] helpItems;
  static int lastSlot;
  static int actorCount;
  static int freeSlots;
  static int xiiiSlot;
  static int headerCount;
  static int lastCamX;
  static int lastCamY;
  static int subX;
  static int subY;
  static int paletteDest;
  static int[] paletteSrc;
  static int[] eventParams;
  static int eventX;
  static int eventY;
  boolean soundUnavailable = false;
  static String soundNotAvailableText;
  private boolean playing = false;
  static int loadSpriteIndex;
  static int[] tilesetHeights;
  static int[] tilesetWidths;
  static int deathFade = -1;

  static {
    random = new Random();
    smallFont = Font.getFont(0, 0, 8);
    bigFont = Font.getFont(0, 1, 0);
    Font.getFont(64, 1, 16);
    Font.getFont(64, 1, 0);
    stateFrame = 0;
    blinkCounter = 0;
    loadProgress = 0;
    gameState = 8;
    menuState = 0;
    loading = true;
    playerDying = false;
    messageActive = false;
    chapter = 1;
    maxChapter = 1;
    soldierPalettes = new byte[][] { { 0, 1, 4, 9 }, { 2, 3, 4, 9 }, { 2, 3, 4, 9 }, { 0, 1, 8, 9 }, { 4, 5, 4, 9 },
        { 4, 5, 8, 9 }, { 6, 7, 4, 9 } };
    soldierPaletteRows = new byte[][] { { 0, 1, 2, 2, 3, 2, 2, 2, 2, 3 }, { 2, 2, 0, 1, 3, 2, 2, 2, 2, 3 },
        { 2, 2, 0, 1, 3, 2, 2, 2, 2, 3 }, { 0, 1, 2, 2, 2, 2, 2, 2, 2, 3 }, { 2, 2, 2, 2, 0, 1, 2, 2, 2, 3 },
        { 2, 2, 2, 2, 0, 1, 2, 2, 2, 3 }, { 2, 2, 2, 2, 2, 2, 0, 1, 2, 3 } };
    finalChapter = false;
    spawnCount = 0;
    spawnTimer = 70;
    spawnRate = 2;
    spawnMode = 0;
    cheatFlags = new boolean[] { false, false };
    cameraTarget = new int[] { 0, 0 };
    cameraLocked = false;
    introFrame = 0;
    popupHeight = 19;
    fadeLevel = 0;
    fadeSpeed = 0;
    lives = 5;
    counter = 0;
    leftHint = "";
    softNone = "";
    softLeft = " ";
    softPrevious = "  ";
    softNext = "    ";
    softSelect = "    ";
    softMenu = "     ";
    imageOffsets = new int[] { 0, 144, 4085, 4647 };
    imageSizes = new int[] { 144, 3941, 562, 377 };
    startX = -1;
    startY = -1;
    startFlip = false;
    startFixed = false;
    loadSpriteIndex = 0;
    loadStep = 0;
    messageIndex = -1;
    textOffset = 0;
    textPage = 0;
    codeEntered = "____";
    secretCode = "1984";
    actors = null;
    actorCount = 0;
    freeSlots = 0;
    xiiiSlot = -1;
    lastSlot = -1;
    tileCount = 0;
    tilesetWidth = 0;
    tileAttrs = null;
    overlayTileCount = 0;
    overlayTileWidth = 0;
    overlayAttrs = null;
    tilesetImages = new Image[5];
    // per chapter: base tileset, overlay tileset, base palette, overlay palette
    tilesetTable = new int[] { 0, 1, -1, -1, 0, 1, 2, -1, 2, -1, -1, -1, 2, -1, 0, -1, 3, 4, -1, -1, 3, 4, -1, -1, 3,
        4, 1, -1 };
    mapImage = null;
    bufferGraphics = null;
    mapDrawn = false;
    lastCamX = -128;
    lastCamY = -128;
    tilesetWidths = new int[] { 48, 48, 80, 64, 48 };
    tilesetHeights = new int[] { 48, 48, 64, 64, 48 };
    paletteDest = 41;
    paletteSrc = new int[] { 101, 41, 149, 104, 41 };
    tilesetColorCounts = new int[] { 16, 14, 32, 17, 16 };
    mapWidth = 0;
    mapHeight = 0;
    tileMap = null;
    tileMapOverlay = null;
    messages = null;
    messageTypes = null;
    objectType = 0;
    eventX = 0;
    eventY = 0;
    mapPos = 0;
    progress = 0;
    mapLoaded = false;
    drawPass = 0;
    hudImage = null;
    hudState = 0;
    itemIcon = 0;
    keysHeld = 0;
    keyEvents = 0;
    keysPressed = 0;
    keysReleased = 0;
    inputLockTimer = 0;
    palette = new byte[768];
    charWidths = new byte[96];
    charHeights = new byte[96];
    fontImages = new Image[6];
    fontIndex = 0;
    soundOn = true;
    soundReady = true;
    playingMusic = -1;
    pendingMusic = -1;
    players = new Player[10];
  }

  GameCanvas() {
    GameCanvas.instance = this;
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    Thread thread = new Thread(this);
    thread.start();
    setFullScreenMode(true);
  }

  static final boolean addActor(Actor o) {
    for (int i = 0; i < MAX_ACTORS; i++) {
      if (actors[i] == null) {
        actors[i] = o;
        if (freeSlots == 0)
          actorCount++;
        else
          freeSlots--;
        lastSlot = i;
        return true;
      }
    }
    return false;

  }

  static final void updateLoading(boolean restoreGame) {
    if (progress == 400) {
      inputLockTimer = 6;
      mapImage = null;
      bufferGraphics = null;
      resetLevel(false);
      objectType = 0;
      eventX = 0;
      eventY = 0;
      mapPos = 0;
      mapHeader = new int[16];
      eventParams = new int[13];
      mapData = readResource(14 + chapter - 1);
      for (int i = 0; i < 24; i++) {
        if (messageShown[i] == 1)
          messageShown[i] = 0;
      }
      mapLoaded = false;
      progress = 401;
      return;
    }

    progress = 500 + mapPos * 10000 / mapData.length;
    if (mapPos < mapData.length) {
      for (int i = 0; i < 16; i++)
        mapHeader[i] = 0;
      headerCount = mapData[mapPos++] & 0xFF;
      for (int i = 0; i < headerCount; i++) {
        mapHeader[i] = ((mapData[mapPos] & 0xFF) << 8) + (mapData[mapPos + 1] & 0xFF);
        mapPos += 2;
      }
      objectType = mapHeader[0];
      eventX = mapHeader[1];
      eventY = mapHeader[2];
      for (int i = 0; i < 13; i++)
        eventParams[i] = mapHeader[i + 3];
      switch (objectType) {
      case 0:
        if (SpriteSheet.instances[SPRITE_XIII] == null)
          loadSprite(SPRITE_XIII, "/XIII");

        xiiiActor.sheet = SpriteSheet.getInstance(SPRITE_XIII);

        if (eventX == 0 && eventY == 0)
          break;
        if (eventParams[1] == 0) {
          // focus actor
          focusActor = xiiiActor;
          if (startX == -1 && startY == -1) {
            startX = eventX << 8;
            startY = eventY << 8;
            startFlip = eventParams[0] != 0;
          } else {
            stats[2] = 0;
            stats[1] = 0;
          }
        }
        addActor(xiiiActor);
        xiiiActor.owner = worldActor;
        xiiiSlot = lastSlot;
        if (startX == -1 && startY == -1)
          xiiiActor.reset(eventX << 8, eventY << 8, startFlip);
        else
          xiiiActor.reset(startX, startY, startFlip);
        if (eventParams[1] == 2) {
          xiiiActor.params[5] = 770;
          break;
        }
        xiiiActor.params[5] = eventParams[1];
        break;
      case 1:
        if (SpriteSheet.instances[21] == null)
          loadSprite(21, "/SPAD");
        new Actor(458754, 21, worldActor, eventX, eventY, 18, 1, eventParams);
        break;
      case 2:
        jonesActive = true;
        if (SpriteSheet.instances[SPRITE_JONES] == null)
          loadSprite(SPRITE_JONES, "/jones");

        jonesActor.sheet = SpriteSheet.getInstance(SPRITE_JONES);

        if (eventX == 0 && eventY == 0)
          break;
        if (eventParams[1] == 0 && !restoreGame) {
          // focus actor
          focusActor = jonesActor;
          if (startX == -1 && startY == -1) {
            startX = eventX << 8;
            startY = eventY << 8;
            startFlip = eventParams[0] != 0;
          }
        }
        addActor(jonesActor);
        jonesActor.owner = worldActor;
        if (startX == -1 && startY == -1 || !startFixed || restoreGame)
          jonesActor.reset(eventX << 8, eventY << 8, startFlip);
        else
          jonesActor.reset(startX, startY, startFlip);
        if (eventParams[1] == 2) {
          jonesActor.params[5] = 770;
          break;
        }
        jonesActor.params[5] = eventParams[1];
        break;
      case 3:
        new Actor(2293785, 14, worldActor, eventX, eventY, eventParams[0], 1, eventParams);
        break;
      case 5:
        new Actor(3, 12, worldActor, eventX, eventY, 0, 0, eventParams);
        break;
      case 6:
        new Actor(6, 1, worldActor, eventX, eventY, 0, 3, eventParams);
        break;
      case 7:
        if (SpriteSheet.instances[21] == null)
          loadSprite(21, "/SPAD");
        new Actor(2555908, 21, worldActor, eventX, eventY, 30, 1, eventParams);
        break;
      case 10:
        // zone
        new Actor(1048590, -1, worldActor, eventX, eventY, 1, 0, eventParams);
        break;
      case 11:
        if (restoreGame && eventParams[2] != 0)
          break;
        new Actor(1048596, -1, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 12:
        new Actor(1048597, -1, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 13:
        // checkpoint
        new Actor(1048590, -1, worldActor, eventX, eventY, 2, 0, eventParams);
        break;
      case 20:
        new Actor(1179653, 3, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 21:
        new Actor(1048584, 5, worldActor, eventX, eventY, 31, 3, eventParams);
        break;
      case 22:
        new Actor(12, 16, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 23:
        new Actor(12, 5, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 40:
        new Actor(18, 7, worldActor, eventX, eventY, 31, 3, eventParams);
        break;
      case 50:
        // boulder
        new Actor(1048599, 15, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      case 100:
        // chapter title
        textPage = mapHeader[1] - 1;
        break;
      case 1000:
        new Actor(1048595, 4, worldActor, eventX, eventY, 31, 0, eventParams);
        break;
      default:
        break;
      }
      return;
    }
    mapLoaded = true;
    mapHeader = null;
    eventParams = null;
    mapData = null;

    System.gc();

    instance.playMusic(4);

    mapImage = Image.createImage(144, 112);
    bufferGraphics = mapImage.getGraphics();
  }

  private static void drawScrollingMap(Graphics g) {
    int camX = -(worldActor.posX >> 8);
    int camY = -(worldActor.posY >> 8);
    int scrollX = camX - lastCamX;
    int scrollY = camY - lastCamY;

    // a full redraw is needed when the map is not drawn yet or the camera jumped a whole tile
    if (!mapDrawn || scrollX >= 16 || scrollX <= -16 || scrollY >= 16 || scrollY <= -16) {
      drawMap(g);
      return;
    }

    int shiftX = 0;
    boolean rowChanged = false;
    boolean colChanged = false;

    if (scrollX != 0) {
      if (scrollX < 0) {
        if (subX + scrollX < 0) {
          if (tileX > 0) {
            tileX--;
            subX += 16 + scrollX;
            colChanged = true;
            shiftX = 16;
          }
        } else {
          subX += scrollX;
        }
      } else if (subX + scrollX > 15) {
        if (tileX < mapWidth - 1) {
          tileX++;
          subX += scrollX - 16;
          colChanged = true;
          shiftX = -16;
        }
      } else {
        subX += scrollX;
      }
    }

    if (scrollY != 0) {
      if (scrollY < 0) {
        if (subY + scrollY < 0) {
          if (tileY > 0) {
            tileY--;
            subY += 16 + scrollY;
            rowChanged = true;
          }
        } else {
          subY += scrollY;
        }
      } else if (subY + scrollY > 15) {
        if (tileY < mapHeight - 1) {
          tileY++;
          subY += scrollY - 16;
          rowChanged = true;
        }
      } else {
        subY += scrollY;
      }
    }

    // shift the buffered map by one tile
    if (colChanged || rowChanged) {
      if (rowChanged) {
        if (scrollY > 0) {
          for (int dy = 0; dy < 96; dy += 16) {
            bufferGraphics.setClip(0, dy, 144, 16);
            bufferGraphics.drawImage(mapImage, shiftX, -16, 20);
          }
        } else {
          for (int dy = 0; dy < 96; dy += 16) {
            bufferGraphics.setClip(0, 96 - dy, 144, 16);
            bufferGraphics.drawImage(mapImage, shiftX, 16, 20);
          }
        }
      } else if (scrollX > 0) {
        for (int dx = 0; dx < 128; dx += 16) {
          bufferGraphics.setClip(dx, 0, 16, 112);
          bufferGraphics.drawImage(mapImage, -16, 0, 20);
        }
      } else {
        for (int dx = 0; dx < 128; dx += 16) {
          bufferGraphics.setClip(128 - dx, 0, 16, 112);
          bufferGraphics.drawImage(mapImage, 16, 0, 20);
        }
      }
    }
    worldActor.posX -= (0 - subX) << 8;
    worldActor.posY -= (0 - subY) << 8;

    // draw the newly exposed column and row
    if (colChanged) {
      if (scrollX < 0) {
        for (int ty = tileY, dy = 0; dy < 112 && ty < mapHeight; ty++, dy += 16) {
          drawTile(tileX + ty * mapWidth, 0, dy);
        }
      } else if (tileX + 8 < mapWidth) {
        for (int ty = tileY, dy = 0; dy < 112 && ty < mapHeight; ty++, dy += 16) {
          drawTile(tileX + 8 + ty * mapWidth, 128, dy);
        }
      }
    }

    if (rowChanged) {
      if (scrollY < 0) {
        for (int tx = tileX, dx = 0; dx < 144 && tx < mapWidth; tx++, dx += 16) {
          drawTile(tx + tileY * mapWidth, dx, 0);
        }
      } else if (tileY + 6 < mapHeight) {
        for (int tx = tileX, dx = 0; dx < 144 && tx < mapWidth; tx++, dx += 16) {
          drawTile(tx + (tileY + 6) * mapWidth, dx, 96);
        }
      }
    }
    worldActor.posX += (0 - subX) << 8;
    worldActor.posY += (0 - subY) << 8;
    g.setClip(0, 0, 128, 96);

    g.drawImage(mapImage, 0 - subX, 0 - subY, 20);
    lastCamX = camX;
    lastCamY = camY;
  }

  private static void drawLoadingScreen(Graphics g) {
    g.setClip(0, 0, 128, 128);

    g.setColor(-5500388);
    g.fillRect(12, 38, 102, 5);
    g.setColor(16760064);
    if (progress >= 10000)
      progress = 10000;
    g.fillRect(13, 39, progress / 100, 3);

    drawText(g, new StringBuffer().append("CHAPTER ").append(chapter).toString(), 64, 19, 17);
    drawText(g, "LOADING...", 64, 29, 17);
    setHint(softNone, softNone);
  }

  private void drawMessageBox(Graphics g, int xpos, int y, int width, int height, int boxHeight, int messageType) {
    boolean shiftRight = (messageType & 1) != 0;

    if (shiftRight) {
      xpos = 128 - xpos;
      int t = width;
      width = height;
      height = t;
    }

    g.setClip(0, 0, 128, 128);
    int x = xpos - width;
    width += height;

    if (messageTypes[messageIndex] == 7) {
      g.setColor(-16777216);
      g.fillRoundRect(x - 1 - 1 - 4, y - 1, width + 2 + 2, boxHeight + 2, 8, 8);
      g.setColor(-1);
      g.fillRoundRect(x - 1 - 4, y, width + 2, boxHeight, 8, 8);
      return;
    }

    g.setColor(-16777216);
    g.fillRoundRect(4, y - 1, 120, boxHeight + 2, 8, 8);
    g.setColor(-1);
    g.fillRoundRect(5, y, 118, boxHeight, 8, 8);
  }

  final void drawMessage(Graphics g) {
    String text = messages[messageIndex];
    int flip = 0;
    boolean leftSide = false;
    if (messageTypes[messageIndex] <= 1) {
      leftSide = true;
    }
    if (!leftSide) {
      flip = 1;
    }
    int lines = 1;
    int length = text.length();
    for (int i = 0; i < length; i++) {
      if (text.charAt(i) == '\n') {
        lines++;
      }
    }
    hudState = 0;
    if (messageHeight == 2) {
      drawMessageBox(g, 33, 97 - 7 * lines, 12, 13, -6 + 7 * lines, messageTypes[messageIndex]);
    } else if (messageHeight == 3) {
      drawMessageBox(g, 33, 89 - 7 * lines, 24, 61, 7 * lines, flip);
    } else if (messageHeight > 3 && messageTypes[messageIndex] != 7) {
      drawMessageBox(g, 33, 82 - 7 * lines, 29, 83, 7 + 7 * lines, flip);
    }
    int portraitY = 88 - popupHeight;
    g.setClip(0, 0, 128, 128);
    if (messageHeight > 3 * popupHeight / 4 && messageTypes[messageIndex] != 7) {
      SpriteSheet.getInstance(8).draw(g, 42, leftSide ? 24 : 104, 1 + portraitY + 11 + messageHeight,
          leftSide ? 0 : 16777216);
    }
    if (messageHeight > 4 && messageTypes[messageIndex] != 7) {
      int textY = 95 - (8 + 7 * lines);
      fontIndex = 1;
      drawText(g, text, 64, textY, 17);
    }
    if (messageTypes[messageIndex] == 7) {
      fontIndex = 1;
      int textY;
      if (lines >= 3) {
        drawMessageBox(g, 33, 23 - 7 * lines, 29, 83, 6 + 7 * lines, flip);
        textY = 34 - (7 + 7 * lines);
      } else if (lines == 1) {
        drawMessageBox(g, 33, 20 - 13 * lines, 29, 83, 7 + 7 * lines, flip);
        textY = 32 - (8 + 13 * lines);
      } else {
        drawMessageBox(g, 33, 20 - 7 * lines, 29, 83, 7 + 7 * lines, flip);
        textY = 32 - (8 + 7 * lines);
      }
      drawText(g, text, 64, textY, 17);
    }
  }

  static final void drawStatusIcon(Graphics g) {
    if (messageIndex > messageTypes.length) {
      return;
    }
    if (messageTypes[messageIndex] == 2) {
      SpriteSheet.getInstance(10).draw(g, 6, 144 - 32 * messageHeight / popupHeight, 31, 0);
      return;
    }
    if (messageTypes[messageIndex] > 2 && messageTypes[messageIndex] < 6) {
      SpriteSheet.getInstance(11).draw(g, (messageTypes[messageIndex] - 3) * 6,
          144 - 32 * messageHeight / popupHeight + 3, 31, 0);
    }
  }

  private void drawChapterTitle(Graphics g) {
    g.setClip(0, 0, 128, 128);
    g.setColor(-5500388);
    g.fillRect(0, 0, 128, 128);
    g.setColor(-9830393);
    g.fillRect(0, 16, 128, 32);
    SpriteSheet.getInstance(17).draw(g, 0, 53, 116, 0);
    drawOutlinedText(g, new StringBuffer().append("x ").append(lives).toString(), 67, 110, (short) 4, (short) 3, 20);
  }

  private void drawSecretCodeScreen(Graphics g) {
    char[] code = codeEntered.toCharArray();
    if ((keyEvents & 0x100) != 0) {
      gameState = 4;
      menuState = 0;
      setHint(softPrevious, softNext);
      return;
    }
    // the code was completed on the previous frame: apply it
    if (cheatFlags[0]) {
      if (codeEntered.compareTo(secretCode) != 0) {
        cheatFlags[0] = false;
        cheatFlags[1] = false;
      } else {
        maxChapter = 7;
      }
      waitUntil(1000L);
      if (leftHint != "Back") {
        setHint(softPrevious, softNext);
      }
      gameState = 4;
      menuState = 0;
    }
    g.setColor(-5500388);
    g.fillRect(0, 0, 128, 128);
    stateFrame++;
    g.setColor(-9830393);
    g.fillRect(0, 41, 128, 46);
    g.setFont(smallFont);
    g.setColor(-214524);
    g.drawString("ENTER THE", 64, 45, 17);
    g.drawString("SECRET CODE:", 64, 57, 17);
    // number keys 0-9 map to the bits 0x800..0x100000
    if (keyEvents >= 2048 && keyEvents <= 1048576) {
      code[codeIndex] = '0';
      keyEvents >>= 12;
      while (keyEvents > 0) {
        keyEvents >>= 1;
        code[codeIndex]++;
      }
      codeEntered = new String(code);
      codeIndex++;
    }
    if (codeIndex >= code.length) {
      codeIndex--;
      g.setColor(-9830393);
      g.fillRect(0, 41, 128, 46);
      String result = codeEntered.compareTo(secretCode) == 0 ? "CARNAGE MODE !" : "WRONG CODE !";
      g.setColor(-214524);
      g.drawString(result, 64, 60, 17);
      cheatFlags[0] = true;
      cheatFlags[1] = true;
      SpriteSheet.instances[SPRITE_XIII] = null;
      SpriteSheet.instances[SPRITE_JONES] = null;
      return;
    }
    if ((stateFrame & 3) >= 2) {
      code[codeIndex] = ' ';
    }
    int x = 37;
    for (int i = 0; i < code.length; i++) {
      g.setColor(-214524);
      g.drawString(new StringBuffer().append("").append(code[i]).toString(), x, 74, 20);
      x += 16;
    }
  }

  private void drawTitleScreen(Graphics g, int step) {
    g.setColor(-5500388);
    g.fillRect(0, 0, 128, 128);
    g.setColor(6946823);
    g.fillRect(0, 98, 128, 16);
    if (step < 1) {
      return;
    }
    if (picture == null) {
      picture = loadImage(2);
    }
    if (portraitImage == null) {
      portraitImage = loadImage(3);
    }
    SpriteSheet portraits = SpriteSheet.getInstance(10);
    g.setColor(16742195);
    if (step >= 1) {
      g.fillRect(87, 50, 25, 32);
      if (cheatFlags[0]) {
        SpriteSheet.getInstance(17).animIndex = 1;
        SpriteSheet.getInstance(18).animIndex = 1;
      }
      SpriteSheet.getInstance(18).draw(g, 0, 98, 63, 32768);
      SpriteSheet.getInstance(17).draw(g, 0, 75, 63, 16809984);
    }
    if (step >= 2) {
      g.fillRect(14, 51, 26, 32);
      portraits.draw(g, 6, 14, 58, 32768);
    }
    if (step >= 3) {
      g.fillRect(87, 21, 25, 25);
      portraits.draw(g, 0, 89, 12, 32768);
    }
    if (step >= 4 && picture != null) {
      g.fillRect(47, 12, 36, 59);
      g.drawImage(picture, 40, 12, 20);
    }
    if (step >= 5 && portraitImage != null) {
      g.drawImage(portraitImage, 3, 7, 20);
    }
    if (cheatFlags[0]) {
      drawText(g, title, 72, 4, 20);
    }
  }

  private static void drawOutlinedText(Graphics g, String text, int x, int y, short font, short outlineFont,
      int anchor) {
    fontIndex = outlineFont;
    drawText(g, text, x - 1, y - 1, anchor);
    drawText(g, text, x - 1, y, anchor);
    drawText(g, text, x - 1, y + 1, anchor);
    drawText(g, text, x + 1, y - 1, anchor);
    drawText(g, text, x + 1, y, anchor);
    drawText(g, text, x + 1, y + 1, anchor);
    drawText(g, text, x, y - 1, anchor);
    drawText(g, text, x, y + 1, anchor);
    fontIndex = font;
    drawText(g, text, x, y, anchor);
  }

  // draws text with the bitmap font; characters 1-3 switch the font colour
  private static void drawText(Graphics g, String text, int x, int y, int anchor) {
    int width = 0;
    int height = 7;
    int drawX = x;
    int drawY = y;
    short savedFont = fontIndex;
    for (int i = 0; i < text.length(); i++) {
      char ch;
      if ((ch = text.charAt(i)) == '\n') {
        height += 7;
      } else if (height == 7) {
        if (ch == ' ') {
          width += 3;
        } else if (ch >= ' ') {
          width += charWidths[ch - 32] + 1;
        }
      }
    }
    if ((anchor & 8) != 0) {
      drawX -= width - 1;
    } else if ((anchor & 1) != 0) {
      drawX -= width / 2;
    }
    if ((anchor & 0x20) != 0) {
      drawY -= height;
    } else if ((anchor & 2) != 0) {
      drawY -= height / 2;
    }
    for (int i = 0; i < text.length(); i++) {
      int ch;
      if ((ch = text.charAt(i)) == 32) {
        drawX += 3;
      } else {
        if (ch == 10) {
          drawX = x;
          int lineWidth = 0;
          char next;
          for (int j = i + 1; j < text.length() && (next = text.charAt(j)) != '\n'; j++) {
            if (next == ' ') {
              lineWidth += 3;
            } else if (next >= ' ') {
              lineWidth += charWidths[next - 32] + 1;
            }
          }
          if ((anchor & 8) != 0) {
            drawX -= lineWidth - 1;
          } else if ((anchor & 1) != 0) {
            drawX -= lineWidth / 2;
          }
          drawY += 7;
          continue;
        }
        if (ch < 32) {
          switch (ch) {
          case 1:
            fontIndex = 5;
            break;
          case 2:
            fontIndex = 4;
            break;
          case 3:
            fontIndex = 2;
            break;
          default:
            break;
          }
        } else {
          ch -= 32;
          byte charWidth;
          byte charHeight;
          if ((charWidth = charWidths[ch]) != 0 && (charHeight = charHeights[ch]) != 0) {
            g.setClip(drawX, drawY, charWidth, charHeight);
            g.drawImage(fontImages[fontIndex], drawX - ch % 16 * 8, drawY - ch / 16 * 8, 20);
            drawX += charWidth + 1;
          }
        }
      }
    }
    fontIndex = savedFont;
  }

  static final void drawTile(int index, int x, int y) {
    bufferGraphics.setClip(x, y, 16, 16);
    try {
      if (tileMap[index] > -1) {
        int cols = tilesetWidth / 16;
        int srcX = -(tileMap[index] % cols * 16);
        int srcY = -(tileMap[index] / cols * 16);
        bufferGraphics.drawImage(tilesetImages[tilesetTable[chapter - 1 << 2]], x + srcX, y + srcY, 20);
      } else {
        // empty tile: background colour
        if (chapter == 1) {
          bufferGraphics.setColor(3976932);
        } else if (chapter == 7) {
          bufferGraphics.setColor(15757137);
        } else {
          bufferGraphics.setColor((palette1[0] & 0xf00) << 12 | (palette1[0] & 0xf0) << 8 | (palette1[0] & 0xf) << 4
              | 0xf0f0f);
        }
        bufferGraphics.fillRect(x, y, 16, 16);
        // random stars in the night chapters
        if (chapter >= 5) {
          if ((random.nextInt() & 7) != 0) {
            int stars = (random.nextInt() & 3) - 1;
            for (int i = 0; i < stars; i++) {
              bufferGraphics.setColor(random.nextInt() & 0xfc000000 | 0x3ffffff);
              bufferGraphics.fillRect(x + (random.nextInt() & 0xf), y + (random.nextInt() & 0xf), 1, 1);
            }
          } else {
            int starX = x + 1 + Math.abs(random.nextInt() % 14);
            int starY = y + 1 + Math.abs(random.nextInt() % 14);
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(starX, starY, 1, 1);
            bufferGraphics.setColor(1073741823);
            bufferGraphics.fillRect(starX - 1, starY - 1, 1, 1);
            bufferGraphics.fillRect(starX + 1, starY - 1, 1, 1);
            bufferGraphics.fillRect(starX - 1, starY + 1, 1, 1);
            bufferGraphics.fillRect(starX + 1, starY + 1, 1, 1);
          }
        }
      }
      if (tileMapOverlay != null && tileMapOverlay[index] > -1) {
        int cols = overlayTileWidth / 16;
        int srcX = -(tileMapOverlay[index] % cols * 16);
        int srcY = -(tileMapOverlay[index] / cols * 16);
        bufferGraphics.drawImage(tilesetImages[tilesetTable[1 + (chapter - 1 << 2)]], x + srcX, y + srcY, 20);
      }
    } catch (Exception ex) {
    }
  }

  // reads the offset table of a packed resource file
  static final boolean openResource(String path) {
    resourcePath = path;
    try {
      InputStream is = random.getClass().getResourceAsStream(path);
      resourceCount = is.read() & 0xff;
      resourceCount += (is.read() & 0xff) << 8;
      resourceHeaderSize = 2 + 4 * resourceCount;
      resourceOffsets = new int[resourceCount];
      resourceSizes = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++) {
        resourceOffsets[i] = is.read() & 0xff;
        resourceOffsets[i] += (is.read() & 0xff) << 8;
        resourceOffsets[i] += (is.read() & 0xff) << 16;
        resourceOffsets[i] += (is.read() & 0xff) << 24;
        if (i != 0) {
          resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
        }
      }
      is.close();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  static final byte[] readResource(int index) {
    if (index >= 0 && index < resourceCount) {
      byte[] data = null;
      try {
        DataInputStream is = new DataInputStream(random.getClass().getResourceAsStream(resourcePath));
        skipFully(is, resourceOffsets[index] + resourceHeaderSize);
        data = new byte[resourceSizes[index]];
        is.readFully(data);
        is.close();
      } catch (Exception ex) {
      }
      return data;
    }
    return null;
  }

  // skip may pass fewer bytes than asked, so it is called again; where it passes none, a byte
  // is read instead, and the end of the stream ends the loop
  static final void skipFully(InputStream is, long count) throws IOException {
    while (count > 0) {
      long skipped = is.skip(count);
      count -= skipped > 0 ? skipped : is.read() < 0 ? count : 1;
    }
  }

  // collision attribute of an 8x8 cell
  static final int getTileAttr(int cellX, int cellY) {
    if (cellX >= 0 && cellX < mapWidth * 2 && cellY >= 0 && cellY < mapHeight * 2) {
      byte overlayTile;
      if (tileMapOverlay != null && (overlayTile = tileMapOverlay[(cellX >> 1) + (cellY >> 1) * mapWidth]) > -1) {
        if (overlayTile > overlayTileCount) {
          return 248;
        }
        int attrX = overlayTile % (overlayTileWidth / 16) * 2 + (cellX & 1);
        int attrY = overlayTile / (overlayTileWidth / 16) * 2 + (cellY & 1);
        byte attr;
        if ((attr = overlayAttrs[attrX + attrY * (overlayTileWidth / 16 * 2)]) != 0) {
          return 0xf0 | attr;
        }
      }
      byte tile;
      if ((tile = tileMap[(cellX >> 1) + (cellY >> 1) * mapWidth]) <= 0) {
        return 0;
      }
      if (tile > tileCount) {
        return 8;
      }
      int attrX = tile % (tilesetWidth / 16) * 2 + (cellX & 1);
      int attrY = tile / (tilesetWidth / 16) * 2 + (cellY & 1);
      return tileAttrs[attrX + attrY * (tilesetWidth / 16 * 2)];
    }
    return -1;
  }

  static final int getTileAttrAt(int x, int y) {
    return getTileAttr(x >> 3, y >> 3);
  }

  private static void drawMap(Graphics g) {
    int camX = -(worldActor.posX >> 8);
    int camY = -(worldActor.posY >> 8);
    tileX = camX / 16;
    tileY = camY / 16;
    for (int ty = tileY, dy = 0; ty < mapHeight && dy < 112; ty++, dy += 16) {
      int rowOffset = ty * mapWidth;
      for (int tx = tileX, dx = 0; tx < mapWidth && dx < 144; tx++, dx += 16) {
        drawTile(tx + rowOffset, dx, dy);
      }
    }
    subX = camX % 16;
    subY = camY % 16;
    worldActor.posX -= (0 - subX) << 8;
    worldActor.posY -= (0 - subY) << 8;
    bufferGraphics.setClip(0, 0, 144, 112);
    worldActor.posX += (0 - subX) << 8;
    worldActor.posY += (0 - subY) << 8;
    g.setClip(0, 0, 128, 96);
    g.drawImage(mapImage, 0 - subX, 0 - subY, 20);
    lastCamX = camX;
    lastCamY = camY;
    mapDrawn = true;
  }

  private void initTexts() {
    title = "\u0002CARNAGE MODE";
    soundLabels = new String[2];
    soundLabels[0] = "Sound On";
    soundLabels[1] = "Sound Off";
    mainMenuItems = new String[6];
    mainMenuItems[0] = "Continue";
    mainMenuItems[1] = "Start";
    mainMenuItems[2] = "Secret Code";
    mainMenuItems[3] = "Options";
    mainMenuItems[4] = "About";
    mainMenuItems[5] = "Exit";
    modeItems = new String[2];
    modeItems[0] = "Normal mode";
    modeItems[1] = "Carnage mode";
    helpItems = new String[3];
    helpItems[0] = soundLabels[0];
    helpItems[1] = "Help";
    helpItems[2] = "Back";
    pauseItems = new String[4];
    pauseItems[0] = "Resume";
    pauseItems[1] = soundLabels[0];
    pauseItems[2] = "Menu";
    pauseItems[3] = "Exit";
    soundNotAvailableText = "Sound N/A";
    leftHint = "";
    softNone = "";
    softLeft = "Back";
    softPrevious = "Previous";
    softNext = "Next";
    softSelect = "Select";
    softMenu = "Menu";
  }

  final void loadMusic() {
    for (int soundIndex = 0; soundIndex < 10; soundIndex++) {
      String soundResource = new StringBuffer().append("/").append(soundIndex).append(".mid").toString();
      InputStream stream = soundResource.getClass().getResourceAsStream(soundResource);
      try {
        GameCanvas.players[soundIndex] = Manager.createPlayer(stream, "audio/midi");
        GameCanvas.players[soundIndex].addPlayerListener(this);
      } catch (IOException e) {
        System.out.println("playSound(): I/O error");
      } catch (MediaException e) {
        System.out.println("playSound(): media error");
      }
    }
  }

  private static void loadChapter() {
    picture = null;
    portraitImage = null;
    openResource("/t");
    int paletteId = tilesetTable[2 + (chapter - 1 << 2)];
    if (paletteId != -1) {
      byte[] paletteChunk = readResource(15 + paletteId);
      if ((paletteChunk[1] & 0xff) - 1 <= 0)
        paletteId = -1;
    }
    loadTileset(tilesetTable[chapter - 1 << 2], 0, paletteId);

    if (tilesetTable[1 + (chapter - 1 << 2)] != -1)
      loadTileset(tilesetTable[1 + (chapter - 1 << 2)], 1, paletteId);
    else
      overlayTiles = null;

    if (tilesetTable[2 + (chapter - 1 << 2)] != -1) {
      byte[] paletteChunk = readResource(15 + tilesetTable[2 + (chapter - 1 << 2)]);
      int count = (paletteChunk[1] & 0xff) - 1;

      for (int i = 0; i < count; i++) {
        palette1[i] = (short) ((paletteChunk[2 + (i << 1)] & 0xff) | ((paletteChunk[3 + (i << 1)] & 0xff) << 8));
      }
    }

    if (overlayTiles != null && tilesetTable[3 + (chapter - 1 << 2)] != -1) {
      byte[] paletteChunk = readResource(15 + tilesetTable[3 + (chapter - 1 << 2)]);

      int count = palette2.length <= paletteChunk.length / 2 ? palette2.length : paletteChunk.length / 2;
      for (int i = 0; i < count; i++) {
        palette2[i] = (short) ((paletteChunk[i << 1] & 0xff) | ((paletteChunk[1 + (i << 1)] & 0xff) << 8));
      }
    }

    openResource("/l");

    byte[] mapChunk = readResource(0 + chapter - 1);
    mapWidth = mapChunk[0] & 0xff;
    mapHeight = mapChunk[1] & 0xff;
    int size = mapWidth * mapHeight;
    tileMap = new byte[size];
    System.arraycopy(mapChunk, 2, tileMap, 0, size);

    if (overlayTiles != null) {
      byte[] mapChunk2 = readResource(7 + chapter - 1);
      tileMapOverlay = new byte[size];
      System.arraycopy(mapChunk2, 2, tileMapOverlay, 0, size);
      return;
    }
    tileMapOverlay = null;
  }

  private static void loadSprite(int sprite, String path) {
    openResource(path);
    try {
      SpriteSheet.instances[sprite] = new SpriteSheet(sprite);
      SpriteSheet.instances[sprite].load(0, 1);
      SpriteSheet.instances[sprite].kind = sprite;
    } catch (Exception ex) {

    }
  }

  // messages are separated by empty lines; '#' followed by a digit sets the message type
  private static void loadMessages(int resource) {
    try {
      byte[] text = readResource(resource);
      String str = "";
      String[] msgQueue = new String[120];
      int type[] = new int[120];

      int qp = 0;
      for (int i = 0; i < 32; i++)
        msgQueue[i] = "";

      for (int i = 0; i < text.length; i++) {
        char c = (char) text[i];
        switch (c) {
        case 0x0A:
          break;
        case 0x0D:
          if (str.length() == 0)
            qp++;
          else
            // continue of multi-line msg
            if (msgQueue[qp].length() != 0)
              msgQueue[qp] += "\n";
          msgQueue[qp] += str;
          str = "";
          break;
        case '#':
          i++;
          type[qp] = (text[i] - '0');
          break;
        default:
          str = str + c;
        }
      }
      messages = new String[qp];
      messageTypes = new int[qp];
      for (int i = 0; i < qp; i++) {
        messages[i] = msgQueue[i];
        messageTypes[i] = type[i];
      }
      for (int i = 0; i < 32; i++) {
        msgQueue[i] = null;
      }
    } catch (Exception ex) {

    }
  }

  private static void loadTileset(int index, int slot, int paletteId) {
    try {
      byte[] attrChunk = readResource(10 + index);
      DataInputStream is = new DataInputStream(random.getClass().getResourceAsStream(resourcePath));
      skipFully(is, resourceOffsets[0 + index] + resourceHeaderSize);

      byte[] header = new byte[8];
      is.readFully(header);
      int colorCount = (header[6] & 0xff) + ((header[7] & 0xff) << 8);
      byte[] paletteBytes = new byte[colorCount * 2];
      is.readFully(paletteBytes);

      int palIdx = 0;
      short[] pal = new short[colorCount];
      for (int i = 0; i < colorCount; i++) {
        pal[i] = (short) (paletteBytes[palIdx++] & 0xff);
        pal[i] += (short) ((paletteBytes[palIdx++] & 0xff) << 8);
        if ((pal[i] & 0xfff) == 0x0F0F) {
          pal[i] = 0x0FFF;
        }
      }

      byte[] imageData = null;
      try {
        imageData = readResource(5 + index);
      } catch (Exception ex) {
      }

      int tileW = tilesetWidths[index];
      int tileH = tilesetHeights[index];
      int tiles = tileW / 16 * (tileH / 16);

      try {
        // swap in the alternative palette of the image
        if (paletteId != -1) {
          System.arraycopy(imageData, paletteSrc[index], imageData, paletteDest, tilesetColorCounts[index] * 3 + 4);
        }
        tilesetImages[index] = Image.createImage(imageData, 0, resourceSizes[5 + index]);
      } catch (Exception ex) {
      }

      is.close();

      if (slot == 0) {
        tileAttrs = attrChunk;
        tileCount = tiles;
        palette1 = pal;
        tilesetWidth = tileW;
        return;
      }
      overlayAttrs = attrChunk;
      overlayTiles = imageData;
      overlayTileCount = tiles;
      palette2 = pal;
      overlayTileWidth = tileW;
    } catch (Exception ex) {
    }
  }

  static final void handleDeath() {
    if (deathFade <= 0) {
      instance.playMusic(5);
      instance.updateMusic();
      waitUntil(300L);
      stats[4]++;
      if (lastDeaths != stats[4]) {
        lastDeaths = (short) stats[4];
        deathFade = 2;
        return;
      }
    } else if (deathFade == 1) {
      counter = 0;
      deathFade = 0;
      messages = null;
      mapImage = null;
      bufferGraphics = null;

      System.gc();
      openResource("/l");
      while (!mapLoaded)
        updateLoading(true);
      openResource("/l");
      loadMessages(21 + chapter - 1);

      System.gc();
      inputLockTimer = 6;
      textOffset = 0;
      stateFrame = 0;
      lives--;
      if (lives < 0) {
        gameState = 4;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      gameState = 9;
    }
  }

  private void drawHud(Graphics g) {
    if (hudState == 0) {
      hudSprite = SpriteSheet.getInstance(9);

      hudState = 1;

      Graphics hudGfx = hudImage.getGraphics();
      hudGfx.setClip(0, 0, 128, 32);
      hudGfx.setColor(11277084);
      hudGfx.fillRect(0, 0, 128, 32);

      hudSprite.animIndex = 0;
      hudSprite.draw(hudGfx, 30, 14, 30, 0);
      hudSprite.draw(hudGfx, 30, 61, 30, 0);
      hudSprite.draw(hudGfx, 36, 108, 30, 0);
      hudSprite.draw(hudGfx, 66, 124, 30, 0);

      // weapon outline
      hudSprite.draw(hudGfx, (7 + weapon) * 6, 64, 28, 0);
      // health
      for (int i = 0; i < 5; i++) {
        if (i >= xiiiActor.health) {
          hudSprite.animIndex = 1;
        }
        hudSprite.draw(hudGfx, i * 6, 24, 30, 0);
      }

      hudSprite.animIndex = 0;

      // portrait
      SpriteSheet.getInstance(10).draw(hudGfx, 0, 12, 31, 0);

      // weapon icon
      if (weapon == 0)
        SpriteSheet.getInstance(7).draw(hudGfx, 78, 54, 20, 0);
      else
        SpriteSheet.getInstance(7).draw(hudGfx, (1 + weapon) * 12, 54, 20, 0);

      // item icon
      if (itemIcon >= 0)
        SpriteSheet.getInstance(13).draw(hudGfx, itemIcon, 109, 17, 0);

      hudGfx.setColor(6164498);
      hudGfx.fillRect(78, 8, 16, 7);
      hudGfx.fillRect(106, 19, 12, 7);

      SpriteSheet.getInstance(10).draw(hudGfx, 12, 98, 19, 0);

      fontIndex = 5;

      drawText(hudGfx, new StringBuffer().append("X ").append(lives).toString(), 107, 20, 20);

      g.setClip(0, 96, 128, 32);
      if (messageState == 1) {
        drawStatusIcon(hudGfx);
        if (messageTypes[messageIndex] == 7)
          drawMessage(hudGfx);
      }
    }

    g.setClip(0, 96, 128, 32);
    g.drawImage(hudImage, 0, 96, 20);

    if (messageState == 1 && messageTypes[messageIndex] == 7)
      return;

    fontIndex = 5;

    if (ammo[weapon] > 99)
      ammo[weapon] = 99;

    if (ammo[weapon] == -1)
      drawText(g, "X {", 79, 105, 20);
    else if (ammo[weapon] >= 10)
      drawText(g, new StringBuffer().append("X ").append(ammo[weapon]).toString(), 79, 105, 20);
    else
      drawText(g, new StringBuffer().append("X 0").append(ammo[weapon]).toString(), 79, 105, 20);

    fontIndex = 4;
  }

  private void drawGame(Graphics g) {
    if (gameState == 9)
      return;
    int maxCamX = -((mapWidth * 16) - 128 << 8);
    int maxCamY = -((mapHeight * 16) - 96 << 8);

    if (cameraX > 0) {
      cameraX = 0;
    }
    if (cameraX < maxCamX) {
      cameraX = maxCamX;
    }
    if (cameraY > 0) {
      cameraY = 0;
    }
    if (cameraY < maxCamY) {
      cameraY = maxCamY;
    }

    if (!loading) {
      // ease the view towards the camera target
      worldActor.posX = (2 * worldActor.posX + cameraX) / 3;
      worldActor.posY = (2 * worldActor.posY + cameraY) / 3;

      if (worldActor.posX > 0) {
        worldActor.posX = 0;
      }

      if (worldActor.posX < maxCamX) {
        worldActor.posX = maxCamX;
      }

      if (worldActor.posY > 0) {
        worldActor.posY = 0;
      }

      if (worldActor.posY < maxCamY) {
        worldActor.posY = maxCamY;
      }
    }

    drawScrollingMap(g);

    g.setClip(0, 0, 128, 127);

    drawPass = 0;
    for (int i = 0; i < 4; i++) {
      if (i != 2) {
        for (int j = 0; j < actorCount; j++) {
          if (actors[j] != null && actors[j].tag == i && actors[j].hasFlag(0)) {
            actors[j].updateAndDraw(g);
          }
        }
      } else if (actors[xiiiSlot] != null && actors[xiiiSlot].hasFlag(0)) {
        actors[xiiiSlot].updateAndDraw(g);
      }
    }

    drawPass = 0;

    if (focusActor.animIndex == 16 && focusActor.state == 11) {
      int alpha = focusActor.params[4] * 255 / 2;
      if (alpha > 255)
        alpha = 255;
      g.setColor(alpha << 24);
      g.fillRect(0, 0, 128, 128);
    }

    if (fadeLevel + fadeSpeed > 0) {
      if (fadeLevel + fadeSpeed < 16) {
        fadeLevel += fadeSpeed;
      }
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, fadeLevel);
      g.fillRect(0, 96 - fadeLevel, 128, fadeLevel);
    }

    drawHud(g);
  }

  public final void playMusic(int resource) {
    if (!soundOn || !soundReady || soundUnavailable)
      return;

    if (-1 != playingMusic) {
      if (Player.STARTED == GameCanvas.players[GameCanvas.playingMusic].getState()) {
        try {
          GameCanvas.players[GameCanvas.playingMusic].stop();
        } catch (Exception e) {
        }
      }
    }

    GameCanvas.pendingMusic = resource;
    try {
      if (-1 != GameCanvas.playingMusic) {
        if (Player.PREFETCHED == GameCanvas.players[GameCanvas.playingMusic].getState()) {
          GameCanvas.players[GameCanvas.playingMusic].deallocate();
        }
      }
    } catch (Exception err) {
    }

  }

  private static void persistState(boolean write) {
    RecordStore rs = null;
    RecordEnumeration re;
    try {
      rs = RecordStore.openRecordStore("XIII", true);
      re = rs.enumerateRecords(null, null, false);

      if (write) {
        byte[] record = new byte[10];

        record[0] = (byte) chapter;
        record[1] = (byte) maxChapter;
        record[2] = soundOn ? (byte) 1 : (byte) 0;
        record[3] = cheatFlags[1] ? (byte) 1 : (byte) 0;

        if (re.hasNextElement()) {
          int recid = re.nextRecordId();
          rs.setRecord(recid, record, 0, record.length);
        } else {
          rs.addRecord(record, 0, record.length);
        }
      } else {
        if (re.hasNextElement()) {
          int recid = re.nextRecordId();
          byte[] record = rs.getRecord(recid);
          chapter = record[0];
          maxChapter = record[1];
          soundOn = record[2] != 0;
          cheatFlags[1] = record[3] != 0;
        }
      }
      re.destroy();
    } catch (Exception ex2) {

    }

    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception ex2) {
    }
  }

  // removes an actor and, recursively, every actor it owns
  static final void removeActor(Actor actor) {
    for (int i = 0; i < MAX_ACTORS; i++) {
      if (actors[i] != null) {
        if (actors[i].owner == actor) {
          removeActor(actors[i]);
        }
        if (actors[i] == actor) {
          actors[i] = null;
          freeSlots++;
        }
      }
    }
  }

  private static void resetLevel(boolean fullReset) {
    spawnMode = 0;
    jonesActive = false;
    hudState = 0;
    cameraLocked = false;
    fadeLevel = 0;
    fadeSpeed = 0;
    if (chapter <= 3)
      itemIcon = 0;
    else if (chapter >= 5)
      itemIcon = 12;
    else
      itemIcon = -1;

    if (fullReset) {
      overlayTiles = null;
      tileMap = null;
      tileMapOverlay = null;
    }

    for (int i = 0; i < actorCount; i++) {
      actors[i] = null;
    }
    actorCount = 0;
    freeSlots = 0;
    mapDrawn = false;
    timerPaused = false;
    SpriteSheet.instances[21] = null;
  }

  private static void resetPlayer() {
    counter = 0;
    startX = -1;
    startY = -1;
    startFlip = false;
    jonesActive = false;
    cameraLocked = false;
    fadeLevel = 0;
    fadeSpeed = 0;
    hudImage = null;
    if (cheatFlags[0]) {
      for (int i = 0; i < 4; i++) {
        slotActive[i] = true;
        ammo[i] = 5000;
      }
    } else if (chapter != 2 && chapter != 6) {
      for (int i = 0; i < 4; i++) {
        slotActive[i] = false;
        ammo[i] = 0;
      }
    }
    slotActive[0] = true;
    ammo[0] = -1;
    weapon = 0;
  }

  static final void setStartPosition(int x, int y, boolean flip, boolean fixed) {
    startX = x << 8;
    startY = y << 8;
    startFlip = flip;
    startFixed = fixed;
    for (int i = 0; i < 24; i++) {
      if (messageShown[i] == 1)
        messageShown[i] = 2;
    }
  }

  static final void setHint(String kbdL, String kbdR) {
    leftHint = kbdR;
  }

  static final void showMessage(int id) {
    if (messageShown[id] > 0)
      return;
    messageShown[id] = 1;
    messageIndex = id;
    messageHeight = 0;
    messageState = 1;
    if (messageTypes[messageIndex] != 7)
      gameState = 18;
    else
      gameState = 20;
    messageActive = true;
    messageTimer = 0;
    int l = 3;
    for (int i = 0; i < messages[messageIndex].length(); i++) {
      if (messages[messageIndex].charAt(i) == '\n')
        l++;
    }
    popupHeight = l * 7 + 4 >> 1;
    if (xiiiActor.animIndex == 1 || xiiiActor.animIndex == 5 || xiiiActor.animIndex == 11) {
      xiiiActor.setFrame(0);
    }

    if (jonesActor.animIndex == 1) {
      jonesActor.setFrame(0);
    }
  }

  private void openModeMenu() {
    menuState = 4;
    if (cheatFlags[0]) {
      SpriteSheet.getInstance(17).animIndex = 1;
      SpriteSheet.getInstance(18).animIndex = 1;
      return;
    }
    SpriteSheet.getInstance(17).animIndex = 0;
    SpriteSheet.getInstance(18).animIndex = 0;
  }

  // map/script events, grouped by ranges of the event number
  static final void handleEvent(int event) {
    if (event == 0) {
      return;
    }
    if (event == 500) {
      gameState = 16;
      stateFrame = 0;
      return;
    }
    if (event >= 600 && event < 700) {
      switch (event) {
      case 604:
      case 605:
      case 606:
        spawnRate = 2;
        // falls through
      case 600:
      case 601:
      case 602:
      case 603:
        if (event <= 603) {
          spawnRate = 1;
        } else {
          event -= 3;
        }
        spawnRate++;
        spawnMode = event - 600;
        break;
      case 620: {
        int[] params = { 7, 25, 0, 0 };
        new Actor(22, 8, null, 112, 48, 32, 3, params);
        break;
      }
      case 650:
        fadeSpeed = 2;
        break;
      case 651:
        fadeSpeed = -2;
        break;
      default:
        break;
      }
      return;
    }
    if (event >= 1000 && event < 2000) {
      int id = event - 1000;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null && (actors[i].type & 0x100000) != 0 && actors[i].extra == id) {
          actors[i].active = true;
          if (actors[i].type == 1048596 || actors[i].type == 1048597) {
            actors[i].flags |= 0x20000000;
          }
          if (actors[i].type == 1048581) {
            actors[i].animIndex = 1;
            actors[i].frameIndex = 1;
            actors[i].type = 1179653;
          }
        }
      }
      return;
    }
    if (event >= 2000 && event < 3000) {
      int id = event - 2000;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null && (actors[i].type & 0x100000) != 0 && actors[i].extra == id) {
          actors[i].active = false;
          if (actors[i].type == 1048599) {
            instance.playMusic(6);
          } else if (actors[i].type == 1179653) {
            instance.playMusic(6);
            actors[i].animIndex = 0;
            actors[i].frameIndex = 1;
            actors[i].type = 1048581;
          } else if (actors[i].type == 1048597) {
            cameraLocked = false;
          }
        }
      }
      return;
    }
    if (event >= 3000 && event < 4000) {
      int action = event - 3000;
      if (action >= 500 && action <= 600) {
        Actor boss = null;
        for (int i = 0; i < actorCount; i++) {
          boss = actors[i];
          if (boss != null && boss.type == 2293785) {
            break;
          }
          boss = null;
        }
        if (boss == null) {
          return;
        }
        boss.params[0] = 0;
        boss.state = 30;
        boss.params[1] = 0;
        boss.params[4] = 0;
        switch (action) {
        case 500:
          boss.velX = -1536;
          boss.state = 31;
          boss.params[5] = 35;
          return;
        case 501:
          boss.state = 32;
          boss.params[5] = 32;
          return;
        case 502:
          boss.state = 33;
          boss.params[5] = 33;
          return;
        case 503:
          boss.state = 35;
          return;
        case 504:
        case 505:
          boss.velX = -1536;
          boss.state = 4;
          boss.params[5] = 35;
          boss.params[7] = action == 504 ? 1 : 2;
          return;
        case 506:
          boss.params[1] = -32768;
          boss.params[4] = 16384;
          boss.state = 2;
          boss.params[5] = 32;
          return;
        case 550:
          boss.flags &= 0xfeffffff;
          boss.params[2] = 290816;
          boss.params[3] = 30720;
          boss.params[1] = -32768;
          boss.params[4] = 16384;
          return;
        case 551:
          boss.flags &= 0xfeffffff;
          boss.params[2] = 37120;
          boss.params[3] = 32000;
          boss.params[1] = -32768;
          boss.params[4] = 16384;
          return;
        case 552:
          boss.params[2] = 175360;
          boss.params[3] = 4096;
          return;
        case 553:
          boss.flags &= 0xfeffffff;
          boss.params[2] = 196608;
          boss.params[3] = 11520;
          boss.state = 33;
          boss.params[5] = 33;
          return;
        case 554:
          boss.params[2] = 363520;
          boss.params[3] = 41984;
          return;
        default:
          return;
        }
      }
      int[] params = { 0, 9999, 10, 10, 1, 0, 1, 1, -1 };
      switch (action) {
      case 0:
        instance.playMusic(6);
        tileMapOverlay[60 + 6 * mapWidth] = -1;
        tileMapOverlay[60 + 7 * mapWidth] = -1;
        tileMapOverlay[60 + 8 * mapWidth] = -1;
        tileMapOverlay[60 + 9 * mapWidth] = 1;
        tileMapOverlay[61 + 9 * mapWidth] = 1;
        tileMapOverlay[62 + 9 * mapWidth] = 1;
        mapDrawn = false;
        break;
      case 1:
        instance.playMusic(6);
        tileMapOverlay[26 + 6 * mapWidth] = -1;
        tileMapOverlay[26 + 7 * mapWidth] = -1;
        tileMapOverlay[26 + 8 * mapWidth] = 1;
        tileMapOverlay[27 + 8 * mapWidth] = 1;
        tileMapOverlay[28 + 8 * mapWidth] = 1;
        mapDrawn = false;
        break;
      case 2:
        instance.playMusic(6);
        tileMapOverlay[36 + 8 * mapWidth] = -1;
        tileMapOverlay[36 + 9 * mapWidth] = -1;
        tileMapOverlay[36 + 10 * mapWidth] = -1;
        tileMapOverlay[36 + 11 * mapWidth] = 1;
        tileMapOverlay[37 + 11 * mapWidth] = 1;
        tileMapOverlay[38 + 11 * mapWidth] = 1;
        mapDrawn = false;
        break;
      case 10:
        jonesActor.posX = 126976;
        jonesActor.posY = 18176;
        jonesActor.state = 0;
        jonesActor.params[5] = 770;
        jonesActor.flags &= 0xfeffffff;
        break;
      case 11:
        xiiiActor.setFrame(16);
        xiiiActor.state = 30;
        break;
      case 12:
        for (int i = 0; i < MAX_ACTORS; i++) {
          Actor a;
          if ((a = actors[i]) != null && a.type == 2555908) {
            a.state = 4;
            break;
          }
        }
        break;
      case 14: {
        int[] spawnParams = { 1, 0 };
        Actor a = new Actor(1179653, 3, worldActor, 486, 64, 31, 0, spawnParams);
        a.flags |= 0x20000000;
        break;
      }
      case 15:
        jonesActor.params[4] = 1;
        jonesActor.state = 11;
        jonesActor.setFrame(16);
        break;
      case 16: {
        int[] spawnParams = new int[2];
        spawnParams[0] = 1;
        Actor a = new Actor(1179653, 3, worldActor, 1126, 162, 31, 0, spawnParams);
        a.flags |= 0x20000000;
        break;
      }
      case 17: {
        int[] spawnParams = new int[2];
        spawnParams[0] = 1;
        Actor a = new Actor(1179653, 3, worldActor, 1006, 142, 31, 0, spawnParams);
        a.flags |= 0x20000000;
        break;
      }
      case 18:
        focusActor.stateFlags |= 1;
        focusActor.setFrame(3);
        break;
      case 19:
        focusActor.stateFlags &= ~1;
        focusActor.setFrame(0);
        break;
      case 20: {
        params[6] = 255;
        Actor a = new Actor(458754, 21, worldActor, 120, 263, 18, 1, params);
        a.flags |= 0x20000000;
        a.stateFlags &= ~5;
        break;
      }
      case 21: {
        params[4] = 1;
        params[5] = 1;
        params[8] = 0;
        Actor a = new Actor(458754, 21, worldActor, 265, 71, 18, 1, params);
        a.flags |= 0x20000000;
        params[8] = -2;
        Actor b = new Actor(458754, 21, worldActor, 265, 71, 18, 1, params);
        b.flags |= 0x20000000;
        b.velX -= 512;
        break;
      }
      case 22: {
        params[4] = 1;
        params[5] = 0;
        params[8] = 0;
        Actor a = new Actor(458754, 21, worldActor, 100, 71, 18, 1, params);
        a.flags |= 0x20000000;
        break;
      }
      case 23:
        itemIcon = 6;
        hudState = 0;
        break;
      case 900:
        gameState = -1;
        break;
      default:
        break;
      }
      return;
    }
    if (event >= 4000 && event < 5000) {
      int id = event - 4000;
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null && actors[i].extra == id) {
          actors[i].animIndex = 1 - actors[i].animIndex;
        }
      }
      return;
    }
    // 700-749 concern XIII, 750-800 concern Jones
    if (event >= 700 && event <= 800) {
      if (!jonesActive && event >= 750 && event <= 800) {
        return;
      }
      xiiiActor.state = 0;
      jonesActor.state = 0;
      if (focusActor == xiiiActor && event >= 750 && event <= 800
          || focusActor == jonesActor && event >= 700 && event < 750) {
        if (focusActor == xiiiActor) {
          focusActor = jonesActor;
        } else {
          focusActor = xiiiActor;
        }
        centerCamera(focusActor.posX, focusActor.posY);
      }
      hudState = 0;
      if (event >= 750) {
        event -= 50;
      }
      Actor other = focusActor == xiiiActor ? jonesActor : xiiiActor;
      switch (event) {
      case 700:
        focusActor.params[5] = 0;
        if (jonesActive) {
          other.params[5] = 2049;
          return;
        }
        break;
      case 701:
        focusActor.params[5] = 0;
        if (jonesActive && other.params[5] == 2049) {
          other.params[5] = 770;
          return;
        }
        break;
      case 702:
        focusActor.params[5] = 770;
        if (jonesActive) {
          other.params[5] = 2051;
          return;
        }
        break;
      case 703:
        focusActor.params[5] = 770;
        if (jonesActive) {
          other.params[5] = 2052;
          return;
        }
        break;
      case 704:
        focusActor.params[5] = 261;
        if (jonesActive) {
          other.params[5] = 2051;
          return;
        }
        break;
      case 705:
        focusActor.params[5] = 261;
        if (jonesActive) {
          other.params[5] = 2052;
          return;
        }
        break;
      case 706:
      case 726:
        focusActor.params[5] = 0x306 | (event == 706 ? 1024 : 0);
        if (jonesActive) {
          other.params[5] = 2049;
          return;
        }
        break;
      case 707:
      case 727:
        focusActor.params[5] = 261;
        if (jonesActive) {
          other.params[5] = 0x306 | (event == 707 ? 1024 : 0);
          return;
        }
        break;
      case 709:
        focusActor.stateFlags &= ~1;
        focusActor.params[5] = 2051;
        return;
      case 710:
        focusActor.stateFlags &= ~1;
        focusActor.params[5] = 2052;
        return;
      case 711:
        focusActor.params[5] = 770;
        focusActor.velY = 0;
        focusActor.velX = 0;
        if (jonesActive) {
          other.params[5] = 770;
        }
        break;
      default:
        break;
      }
    }
  }

  private void drawCurrentScreen(Graphics g) {
    g.setClip(0, 0, 128, 128);
    switch (gameState) {
    case 0:
      drawGameplay(g);
      break;
    case 1:
      runLoadingStep();
      drawTitleScreen(g, stateFrame);
      setHint(softNone, softNone);
      if (loadStep > 6) {
        g.setClip(0, 0, 128, 128);
        g.setColor(-5500388);
        g.fillRect(9, 107, 109, 5);
        g.setColor(16760064);
        g.fillRect(10, 108, loadProgress, 3);
        fontIndex = 4;
        drawText(g, "Loading...", 64, 99, 17);
      }
      stateFrame++;
      break;
    case 3:
      if (stateFrame == 0) {
        progress = 0;
      }
      stateFrame++;
      drawChapterTitle(g);
      drawLoadingScreen(g);
      if (stateFrame == 1) {
        picture = null;
        portraitImage = null;
        for (int i = 0; i < 24; i++) {
          messageShown[i] = 0;
        }
        progress = 200;
        break;
      }
      if (stateFrame == 2) {
        progress = 400;
        lastTime = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
          stats[i] = 0;
        }
        tileMap = null;
        hudImage = null;
        hudState = 0;
        messages = null;
        messageIndex = 0;
        mapImage = null;
        bufferGraphics = null;
        loadChapter();
        loadMessages(21 + chapter - 1);
        gameState = 21;
        mapLoaded = false;
        setHint(softNone, softNone);
        System.gc();
      }
      break;
    case 4:
      drawMainMenu(g);
      break;
    case 5: {
      // pause menu
      stateFrame++;
      if (soundOn) {
        helpItems[0] = soundLabels[0];
        pauseItems[1] = soundLabels[0];
      } else {
        helpItems[0] = soundLabels[1];
        pauseItems[1] = soundLabels[1];
      }
      if (soundUnavailable) {
        helpItems[0] = soundNotAvailableText;
        pauseItems[1] = soundNotAvailableText;
      }
      if ((keyEvents & 0x2002) != 0) {
        g.setClip(0, 0, 128, 128);
        g.setFont(smallFont);
        drawShadowedText(g, pauseItems[menuCursor], 41, 55 + (menuCursor - 3) * 10, -214524, 6946823, 20);
        g.setColor(-214524);
        g.fillRect(30, 57 + (menuCursor - 3) * 10, 4, 4);
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = 3;
        }
      } else if ((keyEvents & 0x80004) != 0) {
        g.setClip(0, 0, 128, 128);
        g.setFont(smallFont);
        drawShadowedText(g, pauseItems[menuCursor], 41, 55 + (menuCursor - 3) * 10, -214524, 6946823, 20);
        g.setColor(-214524);
        g.fillRect(30, 57 + (menuCursor - 3) * 10, 4, 4);
        menuCursor++;
        if (menuCursor > 3) {
          menuCursor = 0;
        }
      } else if ((keyEvents & 0x10181) != 0) {
        keyReleased(-6);
        keyReleased(-7);
        inputLockTimer = 5;
        if (menuCursor == 0) {
          gameState = 0;
          setHint(softNone, softMenu);
          persistState(true);
        } else if (menuCursor == 1) {
          soundOn = !soundOn;
        } else if (menuCursor == 2) {
          gameState = 4;
          menuState = 0;
          setHint(softPrevious, softNext);
        } else if (menuCursor == 3) {
          gameState = -1;
        }
        if (menuCursor != 1) {
          menuCursor = menuState == 0 && maxChapter <= 1 ? 1 : 0;
        }
        stateFrame = 0;
        break;
      }

      if (stateFrame == 1) {
        mapDrawn = false;
        g.setClip(0, 0, 128, 128);
        g.setColor(-1062464740);
        g.fillRect(22, 16, 83, 56);
        g.setColor(-1057963520);
        g.drawRect(21, 16, 84, 56);
        g.setFont(smallFont);
        g.setClip(0, 0, 128, 128);
        for (int i = 0; i < 4; i++) {
          if (i != menuCursor) {
            drawShadowedText(g, pauseItems[i], 41, 55 + (i - 3) * 10, -214524, 6946823, 20);
            g.fillRect(30, 57 + (i - 3) * 10, 4, 4);
          } else {
            g.setColor(-1);
            g.fillRect(30, 57 + (menuCursor - 3) * 10, 4, 4);
            g.setFont(smallFont);
            g.setColor(-1);
            g.drawString(pauseItems[menuCursor], 41, 55 + (menuCursor - 3) * 10, 20);
          }
        }
        setHint(softNone, softSelect);
        break;
      }
      g.setColor(-1);
      g.fillRect(30, 57 + (menuCursor - 3) * 10, 4, 4);
      g.setFont(smallFont);
      g.setColor(-1);
      g.drawString(pauseItems[menuCursor], 41, 55 + (menuCursor - 3) * 10, 20);
      break;
    }
    case 6:
      // about pages
      if ((keyEvents & 0x100) != 0) {
        gameState = 4;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        gameState = 4;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      if ((keyEvents & 0x10181) != 0) {
        stateFrame += 64;
        g.setColor(-5500388);
        g.fillRect(0, 0, 128, 128);
      }
      if (stateFrame / 64 >= 6) {
        stateFrame = 0;
        gameState = 4;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      if ((stateFrame & 0x3f) == 0) {
        g.setColor(-5500388);
        g.fillRect(0, 0, 128, 128);
      }
      fontIndex = 4;
      drawText(g, messages[stateFrame / 64 % 6], 64, 64, 3);
      stateFrame++;
      break;
    case 8:
      // intro sequence
      switch (stateFrame) {
      case 0:
        setFullScreenMode(true);
        picture = null;
        portraitImage = null;
        picture = loadImage(1);
        g.setColor(-1);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        waitUntil(50L);
        break;
      case 7:
        loadFonts();
        introFrame = 0;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(picture, 64, 64, 3);
        waitUntil(2000L);
        break;
      case 20:
        g.setColor(-5500388);
        g.fillRect(0, 0, 128, 128);
        loadMessages(7 + introFrame);
        drawText(g, messages[0], 64, 65, 3);
        introFrame++;
        waitUntil(2000L);
        break;
      case 30:
        g.setColor(-5500388);
        g.fillRect(0, 0, 128, 128);
        loadMessages(7 + introFrame);
        g.setFont(smallFont);
        for (int i = 0; i < 5; i++) {
          drawShadowedText(g, messages[i], 64, 24 + i * 14, -214524, -7405568, 17);
        }
        drawShadowedText(g, messages[5].toLowerCase(), 64, 94, -214524, -7405568, 17);
        introFrame++;
        waitUntil(2000L);
        break;
      default:
        break;
      }
      stateFrame++;
      if (stateFrame == 35) {
        picture = null;
        portraitImage = null;
        gameState = 1;
        setHint(softNone, softNone);
        stateFrame = 0;
        initSprites();
        openResource("/d");
      }
      break;
    case 9:
      // chapter title text
      if (keyEvents == 0 && stateFrame++ <= 75) {
        drawChapterTitle(g);
        fontIndex = 4;
        drawText(g, messages[textPage + textOffset], 64, 19, 17);
        setHint(softNone, softNone);
        break;
      }
      System.gc();
      inputLockTimer = 6;
      gameState = 0;
      setHint(softNone, softMenu);
      break;
    case 10: {
      // debriefing
      fontIndex = 4;
      stateFrame++;
      g.setColor(-5500388);
      g.fillRect(0, 0, 128, 128);

      g.setFont(bigFont);
      drawShadowedText(g, "WELL DONE ", 41, 36, -1, -9830393, 17);
      g.setColor(-35021);
      g.fillRect(80, 23, 36, 83);

      if (picture == null)
        picture = loadImage(2);
      if (picture != null)
        g.drawImage(picture, 73, 31, 20);
      g.setFont(smallFont);
      drawShadowedText(g, "Debriefing:", 35, 63, -214524, -9830393, 17);

      int totalSeconds = stats[5] / 1000;
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      drawOutlinedText(g, new StringBuffer().append("ENEMIES KILLED: ").append(stats[1]).toString(), 8, 81,
          (short) 4, (short) 3, 20);
      drawOutlinedText(g, new StringBuffer().append("BULLETS SHOT: ").append(stats[0]).toString(), 8, 90,
          (short) 4, (short) 3, 20);
      drawOutlinedText(g, new StringBuffer().append("TIME: ").append(minutes / 10 % 10).append(minutes % 10)
          .append(":").append(seconds / 10 % 10).append(seconds % 10).toString(), 8, 99, (short) 4, (short) 3, 20);
      setHint(softNone, softNext);
      if ((keyEvents & 0x10381) == 0 && stateFrame <= 75) {
        break;
      }
      if (chapter == 8) {
        stateFrame = 0;
        if (finalChapter) {
          gameState = 17;
          inputLockTimer = 6;
          break;
        }
        gameState = 16;
        break;
      }
      gameState = 3;
      stateFrame = 0;
      break;
    }
    case 13: {
      // help pages
      int promptY = 128 + (16 - arrowImage.getHeight() >> 1);
      stateFrame++;
      if ((blinkCounter & 6) == 0) {
        drawText(g, "\u0002 5 TO EXITT", 66, promptY - 12, 17);
      }
      if (blinkCounter > 100) {
        blinkCounter = 0;
      } else {
        blinkCounter++;
      }
      if ((keyEvents & 0x100) != 0) {
        helpPage--;
        if (helpPage < 0) {
          helpPage = 0;
        }
        stateFrame = 1;
        keyReleased(-6);
        keyReleased(-7);
      } else if ((keyEvents & 0x80) != 0) {
        helpPage++;
        if (helpPage >= messages.length) {
          helpPage = messages.length - 1;
        }
        stateFrame = 1;
        keyReleased(-6);
        keyReleased(-7);
      } else if ((keyEvents & 0x10185) != 0) {
        gameState = 4;
        menuState = 1;
        stateFrame = 0;
      } else if ((keyEvents & 0x8088) != 0) {
        helpPage--;
        if (helpPage < 0) {
          helpPage = 0;
        }
        stateFrame = 1;
      } else if ((keyEvents & 0x20110) != 0) {
        helpPage++;
        if (helpPage >= messages.length) {
          helpPage = messages.length - 1;
        }
        stateFrame = 1;
      }
      g.setColor(-5500388);
      g.fillRect(0, 0, 128, 128);
      g.setColor(6946823);
      g.fillRect(0, 98, 128, 16);
      int arrowY = 98 + (16 - arrowImage.getHeight() >> 1);
      if (helpPage != 0) {
        g.setClip(1, arrowY, 9, 11);
        g.drawImage(arrowImage, -68, arrowY, 20);
      }
      if (helpPage < messages.length - 1) {
        g.setClip(118, arrowY, 9, 11);
        g.drawImage(arrowImage, 40, arrowY, 20);
      }
      g.setClip(0, 0, 128, 128);
      g.setColor(-214524);
      g.setFont(smallFont);
      g.drawString("HELP", 64, 100, 17);
      fontIndex = 4;
      drawText(g, messages[helpPage], 64, 56, 3);
      break;
    }
    case 16:
      // chapter end fade
      if (stateFrame == 15) {
        resetLevel(true);
        picture = null;
        portraitImage = null;
        stateFrame++;
        break;
      }
      if (stateFrame++ < 15) {
        g.setClip(0, 0, 128, 128);
        g.setColor(stateFrame * 255 / 15 << 24);
        g.fillRect(0, 0, 128, 128);
        break;
      }

      setHint(softNone, softNone);
      stateFrame = 0;
      inputLockTimer = 6;
      if (maxChapter <= chapter && maxChapter < 7) {
        maxChapter++;
      }
      if (chapter == 8) {
        chapter = 1;
        gameState = 4;
        menuCursor = 1;
        if (cheatFlags[1]) {
          openModeMenu();
          keyEvents = 0;
        } else if (finalChapter) {
          menuState = 2;
          setHint(softPrevious, softNext);
        } else {
          menuState = 0;
          setHint(softPrevious, softNext);
        }
      } else {
        chapter++;
        gameState = 10;
        finalChapter = false;
        if (chapter == 8)
          finalChapter = true;
      }
      resetPlayer();
      playMusic(3);
      break;
    case 17:
      // ending
      if (stateFrame++ == 0) {
        resetLevel(true);
        mapImage = null;
        bufferGraphics = null;
        loadSprite(SPRITE_XIII, "/XIII");
        loadSprite(SPRITE_JONES, "/jones");
        xiiiActor.sheet = SpriteSheet.getInstance(SPRITE_XIII);
        xiiiActor.setFrame(1);
        xiiiActor.flags &= 0xfeffffff;
        xiiiActor.owner = null;
        xiiiActor.posX = 16384;
        xiiiActor.posY = 30720;
        openResource("/d");
        loadMessages(11);
      }
      g.setColor(-5500388);
      g.fillRect(0, 0, 128, 128);
      xiiiActor.draw(g);
      fontIndex = 4;
      drawText(g, messages[0], 64, 48, 3);

      if (keyEvents != 0) {
        menuState = 0;
        gameState = 6;
        openResource("/d");
        loadMessages(10);
        chapter = 1;
        stateFrame = 0;
      }
      break;
    case 20:
      drawGameplay(g);
      // falls through: the message box is updated as well
    case 18:
      if ((++messageTimer > 12 && keyEvents != 0 || messageTimer > messages[messageIndex].length() << 1)
          && messageHeight > 3 * popupHeight / 5) {
        messageState = 0;
      }

      if (messageState == 0) {
        if (messageHeight >= 6) {
          messageHeight -= 6;
        } else {
          playerDying = false;
          messageActive = false;
          inputLockTimer = 6;
          gameState = 0;
        }
      } else if (messageHeight <= popupHeight - 6) {
        messageHeight += 6;
      } else {
        messageHeight = popupHeight;
      }
      if (messageTypes[messageIndex] != 7) {
        drawGame(g);
        drawMessage(g);
      } else {
        hudState = 0;
      }
      break;
    case 19:
      drawSecretCodeScreen(g);
      break;
    case 21:
      if (!mapLoaded) {
        updateLoading(false);
        drawLoadingScreen(g);
        setHint(softNone, softNone);
        break;
      }
      hudImage = Image.createImage(128, 32);
      persistState(true);
      instance.playMusic(4);
      inputLockTimer = 6;
      textOffset = 0;
      stateFrame = 0;
      gameState = 9;
      break;
    default:
      break;
    }

    // death fade overlay
    if (deathFade >= 0) {
      deathFade--;
      setHint(softNone, softNone);

      int alpha = 255 * (2 - deathFade) / 2;
      if (alpha > 255)
        alpha = 255;
      g.setClip(0, 0, 128, 128);
      g.setColor(alpha << 24 | 0xAC121C);
      g.fillRect(0, 0, 128, 128);
      if (lives >= 1) {
        drawShadowedText(g, "DON'T GET", 64, 49, -1, -16777216, 17);
        drawShadowedText(g, "YOURSELF KILLED !!", 64, 64, -1, -16777216, 17);
        fontIndex = 4;
        drawText(g, "Loading...", 64, 118, 17);
        progress = 400;
        mapLoaded = false;
        return;
      }
      if (gameState != 9) {
        drawShadowedText(g, "GAME OVER", 64, 64, -1, -16777216, 17);
      }
    }
  }

  private static void updateActors() {
    for (int j = 0; j < actorCount; j++) {
      Actor o = actors[j];
      if (o != null) {
        o.updateFlags();
        if ((o.flags & 0x20000000) != 0 || o.hasFlag(1))
          o.updateState();
      }
    }
  }

  private void drawMainMenu(Graphics g) {
    stateFrame++;
    if (stateFrame == 1) {
      picture = null;
      portraitImage = null;
      tileMap = null;
      messages = null;
    }

    drawTitleScreen(g, 6);

    if (arrowImage == null) {
      arrowImage = loadImage(0);
    }

    g.setClip(25, 100, 7, 11);
    g.drawImage(arrowImage, 25, 100, 20);
    g.setClip(96, 100, 7, 11);
    g.drawImage(arrowImage, 89, 100, 20);
    g.setClip(0, 0, 128, 128);

    int arrowY = 98 + (16 - arrowImage.getHeight() >> 1);
    g.setClip(1, arrowY, 9, 11);
    g.drawImage(arrowImage, -68, arrowY, 20);
    g.setClip(118, arrowY, 9, 11);
    g.drawImage(arrowImage, 40, arrowY, 20);
    g.setClip(0, 0, 128, 128);

    g.setColor(-214524);
    g.setFont(smallFont);
    switch (menuState) {
    case 0:
      setHint(softPrevious, softNext);

      g.drawString(mainMenuItems[menuCursor], 64, 100, 17);

      if (stateFrame > 30 && (stateFrame & 2) == 0) {
        drawText(g, "\u0002PRESS 5", 66, arrowY - 12, 17);
      }
      if ((keyEvents & 0x100) != 0) {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = mainMenuItems.length - 1;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        menuCursor++;
        if (menuCursor >= mainMenuItems.length) {
          menuCursor = 0;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x8088) != 0) {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = mainMenuItems.length - 1;
          return;
        }
        break;
      }
      if ((keyEvents & 0x20110) != 0) {
        menuCursor++;
        if (menuCursor >= mainMenuItems.length) {
          menuCursor = 0;
          return;
        }
        break;
      }
      if ((keyEvents & 0x10181) != 0) {
        if (menuCursor == 0) {
          if (chapter < 1 || chapter > 7) {
            chapter = 1;
          }
          lives = 5;
          stateFrame = 0;
          gameState = 3;
          setHint(softNone, softNone);
          resetPlayer();
          resetLevel(true);
        } else if (menuCursor == 1) {
          lives = 5;
          chapter = 1;
          if (cheatFlags[1]) {
            openModeMenu();
            keyEvents = 0;
          } else {
            menuState = 2;
            setHint(softPrevious, softNext);
            resetPlayer();
            resetLevel(true);
          }
        } else if (menuCursor == 2) {
          stateFrame = 0;
          codeEntered = "____";
          codeIndex = 0;
          cheatFlags[0] = false;
          gameState = 19;
          setHint(softLeft, softNone);
        } else if (menuCursor == 3) {
          menuState = 1;
          setHint(softLeft, softNext);
          menuMode = 0;
        } else if (menuCursor == 4) {
          gameState = 6;
          setHint(softLeft, softNone);
          openResource("/d");
          loadMessages(10);
        } else {
          gameState = -1;
          setHint(softNone, softNone);
        }
        menuCursor = 0;
        stateFrame = 0;
        return;
      }
      break;
    case 1: // options
      g.drawString(helpItems[menuCursor], 64, 100, 17);

      if (stateFrame > 30 && (stateFrame & 2) == 0) {
        drawText(g, "\u0002PRESS 5", 66, arrowY - 12, 17);
      }

      if ((keyEvents & 0x100) != 0) {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = 2;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        menuCursor++;
        if (menuCursor > 2) {
          menuCursor = 0;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x8088) != 0) {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = 2;
          return;
        }
        break;
      }
      if ((keyEvents & 0x20110) != 0) {
        menuCursor++;
        if (menuCursor > 2) {
          menuCursor = 0;
          return;
        }
        break;
      }
      if ((keyEvents & 0x10181) != 0) {
        switch (menuCursor) {
        case 0:
          soundOn = !soundOn;
          if (soundOn) {
            helpItems[0] = soundLabels[0];
            pauseItems[1] = soundLabels[0];
          } else {
            helpItems[0] = soundLabels[1];
            pauseItems[1] = soundLabels[1];
          }
          if (soundUnavailable) {
            helpItems[0] = soundNotAvailableText;
            pauseItems[1] = soundNotAvailableText;
          }
          break;
        case 1:
          helpPage = 0;
          stateFrame = 0;
          gameState = 13;
          openResource("/d");
          loadMessages(9);
          setHint(softPrevious, softNext);
          break;
        default:
          if (menuMode == 0) {
            menuState = 0;
            setHint(softLeft, softNext);
            break;
          }
          if (menuMode == 1) {
            menuCursor = 0;
            stateFrame = 0;
            gameState = 5;
          }
          break;
        }
        persistState(true);
        if (menuState != 1) {
          menuCursor = menuState == 0 && maxChapter <= 1 ? 1 : 0;
          helpPage = 0;
          return;
        }
        break;
      }
      if ((keyEvents & 0x80) != 0) {
        if (menuMode == 1) {
          menuCursor = 0;
          gameState = 5;
          return;
        }
        menuCursor = maxChapter <= 1 ? 1 : 0;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      break;
    case 2: // chapter selection
      if (maxChapter <= 1) {
        g.setColor(-5500388);
        g.fillRect(0, 0, 128, 128);
        stateFrame = 0;
        gameState = 3;
        progress = 0;
        return;
      }
      g.setColor(-214524);
      g.setFont(smallFont);
      if (chapter != 0) {
        g.drawString(new StringBuffer().append("Chapter ").append(chapter).toString(), 64, 100, 17);
      } else {
        g.drawString("Back", 64, 100, 17);
      }
      if ((keyEvents & 0x100) != 0) {
        chapter--;
        if (chapter < 0) {
          chapter = 7;
        }
        if (chapter > maxChapter) {
          chapter = maxChapter;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        chapter++;
        if (chapter > 7) {
          chapter = 0;
        }
        if (chapter > maxChapter) {
          chapter = 0;
        }
        keyReleased(-6);
        keyReleased(-7);
        return;
      }
      if ((keyEvents & 0x8088) != 0) {
        chapter--;
        if (chapter < 0) {
          chapter = 7;
        }
        if (chapter > maxChapter) {
          chapter = maxChapter;
          return;
        }
        break;
      }
      if ((keyEvents & 0x20110) != 0) {
        chapter++;
        if (chapter > 7) {
          chapter = 0;
        }
        if (chapter > maxChapter) {
          chapter = 0;
          return;
        }
        break;
      }
      if ((keyEvents & 0x10181) != 0) {
        if (chapter != 0) {
          stateFrame = 0;
          gameState = 3;
          setHint(softNone, softNone);
          resetPlayer();
          return;
        }
        gameState = 4;
        menuState = 0;
        setHint(softPrevious, softNext);
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        menuCursor = 0;
        stateFrame = 0;
        if (cheatFlags[1]) {
          openModeMenu();
          keyEvents = 0;
          return;
        }
        menuState = 2;
        setHint(softPrevious, softNext);
      }
      break;
    case 4: // game mode selection
      g.drawString(modeItems[menuCursor], 64, 100, 17);

      if ((keyEvents & 0x8088) != 0) {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = 1;
          return;
        }
        break;
      }
      if ((keyEvents & 0x20110) != 0) {
        menuCursor++;
        if (menuCursor > 1) {
          menuCursor = 0;
          return;
        }
        break;
      }
      if ((keyEvents & 0x10181) != 0) {
        switch (menuCursor) {
        case 0:
          if (cheatFlags[1]) {
            SpriteSheet.instances[SPRITE_XIII] = null;
            SpriteSheet.instances[SPRITE_JONES] = null;
          }
          cheatFlags[0] = false;
          SpriteSheet.getInstance(17).animIndex = 0;
          SpriteSheet.getInstance(18).animIndex = 0;
          break;
        case 1:
          if (cheatFlags[1]) {
            SpriteSheet.instances[SPRITE_XIII] = null;
            SpriteSheet.instances[SPRITE_JONES] = null;
          }
          cheatFlags[0] = true;
          SpriteSheet.getInstance(17).animIndex = 1;
          SpriteSheet.getInstance(18).animIndex = 1;
          break;
        default:
          break;
        }
        menuState = 2;
        setHint(softPrevious, softNext);
        menuCursor = 0;
        return;
      }
      if ((keyEvents & 0x80) != 0) {
        menuState = 2;
        setHint(softPrevious, softNext);
        return;
      }
      break;
    default:
      break;
    }
  }

  private void drawGameplay(Graphics g) {
    if (gameState != 20 && (keyEvents & 0x180) != 0 && deathFade <= 0) {
      menuCursor = 0;
      stateFrame = 0;
      gameState = 5;
      keyReleased(-6);
      keyReleased(-7);
      return;
    }

    if (fadeSpeed > 0) {
      keyEvents = 0;
    }

    updateActors();

    if (!cameraLocked) {
      cameraTarget[0] = focusActor.posX;
      cameraTarget[1] = focusActor.posY - cameraOffsetY;
      introFrame = focusActor.flags;
    } else if (!focusActor.hasFlag(0)) {
      cameraLocked = false;
    }

    cameraX = -cameraTarget[0] + ((introFrame & 0x1000000) == 0 ? 8192 : 24576);
    cameraY = -cameraTarget[1] + 20480;
    if (cameraLocked && (introFrame & 0x10000000) == 0) {
      worldActor.posX = cameraX;
      worldActor.posY = cameraY;
    }

    drawGame(g);

    if (spawnMode != 0) {
      if (spawnMode == 1)
        spawnEnemy(false);
      else if (spawnMode == 2)
        spawnEnemy(true);
      else
        spawnEnemy((random.nextInt() & 1) != 0);
    }

    if (focusActor.state == 17) {
      g.setFont(bigFont);
    }
  }

  static final void waitUntil(long duration) {
    while (System.currentTimeMillis() - lastTime < duration) {
      Thread.yield();
    }
  }

  static final void centerCamera(int x, int y) {
    int camStep = 32768;
    while (x > -cameraX + camStep) {
      cameraX -= camStep;
    }
    while (x < -cameraX) {
      cameraX += camStep;
    }
    while (y > -cameraY + 24576) {
      cameraY -= 24576;
    }
    while (y < -cameraY) {
      cameraY += 24576;
    }

    worldActor.posX = cameraX;
    worldActor.posY = cameraY;
  }

  static final Image loadImage(int index) {
    byte[] buffer = null;
    try {
      DataInputStream is = new DataInputStream(random.getClass().getResourceAsStream("/i"));
      skipFully(is, imageOffsets[index]);
      buffer = new byte[imageSizes[index]];
      is.readFully(buffer);
      is.close();
    } catch (Exception ex) {

    }

    Image image = null;
    try {
      image = Image.createImage(buffer, 0, imageSizes[index]);
    } catch (Exception ex) {

    }
    return image;
  }

  private static void drawShadowedText(Graphics g, String text, int x, int y, int color, int outlineColor,
      int anchor) {
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public final synchronized void closePlayers() {
    for (int i = 0; i < 10; i++) {
      if (players[i] != null) {
        players[i].close();
        players[i] = null;
      }
    }
  }

  final void spawnEnemy(boolean fromRight) {
    spawnTimer -= spawnRate;
    if (spawnTimer > 0) {
      return;
    }
    if (spawnCount >= 3) {
      if (spawnTimer > -70) {
        return;
      }
      spawnCount = 0;
    }
    // count living enemies on screen
    spawnTimer = 0;
    for (int i = 0; i < actorCount; i++) {
      Actor a;
      if ((a = actors[i]) != null && (a.type & 0x10000) != 0 && a.hasFlag(0) && a.health > 0) {
        spawnTimer++;
      }
    }
    if (spawnTimer >= 3) {
      return;
    }
    int kind = Math.abs(random.nextInt() % (2 + (chapter >> 1)));
    int[] params = { 0, 9999, 15, 15, 1, fromRight ? 1 : 0, kind, 1, -(random.nextInt() & 1) << 1 };
    if (kind > 1) {
      params[6]++;
    }
    if (chapter > 4) {
      params[6] += 2;
    }
    spawnTimer = 70 - (spawnRate == 2 ? 0 : random.nextInt() & 0x1f);
    spawnCount++;
    if (SpriteSheet.instances[21] == null) {
      loadSprite(21, "/SPAD");
    }
    Actor enemy = new Actor(458754, 21, worldActor, (-cameraX >> 8) + (fromRight ? 128 : 0), (-cameraY >> 8) + 48,
        18, 1, params);
    enemy.flags |= 0x20000000;
    enemy.params[6] -= 3;
  }

  private static int keyToFlag(int keyCode) {
    switch (keyCode) {
    case -7:
      return 256;
    case -6:
      return 128;
    case -5:
      return 1;
    case -4:
      return 16;
    case -3:
      return 8;
    case -2:
      return 4;
    case -1:
      return 2;
    case 35:
      return 4194304;
    case 42:
      return 2097152;
    case 48:
      return 2048;
    case 49:
      return 4096;
    case 50:
      return 8192;
    case 51:
      return 16384;
    case 52:
      return 32768;
    case 53:
      return 65536;
    case 54:
      return 131072;
    case 55:
      return 262144;
    case 56:
      return 524288;
    case 57:
      return 1048576;
    default:
      return 0;
    }
  }

  private void runLoadingStep() {
    switch (loadStep) {
    case 0:
      initTexts();
      persistState(false);
      if (soundOn) {
        pauseItems[1] = soundLabels[0];
        helpItems[0] = soundLabels[0];
      } else {
        pauseItems[1] = soundLabels[1];
        helpItems[0] = soundLabels[1];
      }
      if (soundUnavailable) {
        helpItems[0] = soundNotAvailableText;
        pauseItems[1] = soundNotAvailableText;
      }
      loadProgress = 5;
      break;
    case 7:
      openResource("/s");
      loadProgress = 5;
      break;
    case 8:
      // loads one sprite sheet per frame
      try {
        int index = loadSpriteIndex;
        if (index >= 19) {
          break;
        }
        if (SpriteSheet.instances[index].images == null) {
          SpriteSheet.instances[index].load(index, 19);
        }
        loadProgress = 5 + (index + 1) * 60 / 19;
        loadStep--;
        loadSpriteIndex++;
        break;
      } catch (Exception ex) {
        break;
      }
    case 9:
      loadSprite(SPRITE_JONES, "/jones");
      loadProgress = 75;
      break;
    case 10:
      loadSprite(SPRITE_XIII, "/XIII");
      loadMusic();
      loadProgress = 85;
      break;
    case 11:
      openResource("/d");
      loadProgress = 90;
      break;
    case 12:
      mapImage = Image.createImage(144, 112);
      bufferGraphics = mapImage.getGraphics();
      loadProgress = 93;
      break;
    case 13:
      actors = new Actor[MAX_ACTORS];
      worldActor = new Actor();
      xiiiActor = new Actor(1, SPRITE_XIII, worldActor, 0, 0, 0, 2, null);
      jonesActor = new Actor(1, SPRITE_JONES, worldActor, 0, 0, 0, 1, null);
      focusActor = xiiiActor;
      stats = new int[6];
      ammo = new int[4];
      slotActive = new boolean[4];
      resetPlayer();
      lastTime = System.currentTimeMillis();
      loadProgress = 99;
      break;
    case 14:
      messageShown = new int[24];
      for (int i = 0; i < 24; i++) {
        messageShown[i] = 0;
      }
      menuCursor = maxChapter <= 1 ? 1 : 0;
      loadProgress = 108;
      loadStep = 99;
      break;
    case 108:
      keyEvents = 0;
      inputLockTimer = 6;
      stateFrame = 0;
      gameState = 4;
      setHint(softPrevious, softNext);
      instance.playMusic(3);
      break;
    default:
      break;
    }
    if (loadStep < 108) {
      loadStep++;
    }
  }

  private static void loadFonts() {
    try {
      openResource("/d");
      byte[] fontData = readResource(0);
      System.arraycopy(fontData, 0, palette, 0, 768);
      System.arraycopy(fontData, 768, charWidths, 0, 96);
      System.arraycopy(fontData, 864, charHeights, 0, 96);

      for (int i = 0; i < 6; i++) {
        byte[] fontImage = readResource(1 + i);
        fontImages[i] = Image.createImage(fontImage, 0, resourceSizes[1 + i]);
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append(" err init font ").append(ex).toString());
    }
  }

  private void initSprites() {
    SpriteSheet.instances = new SpriteSheet[22];

    for (int i = 0; i < 22; i++)
      SpriteSheet.instances[i] = new SpriteSheet(i);

    openResource("/s");

    SpriteSheet.instances[17].load(17, 19);
    SpriteSheet.instances[18].load(18, 19);
    SpriteSheet.instances[10].load(10, 19);
  }

  protected final void keyPressed(int keyCode) {
    if (inputLockTimer > 0) {
      return;
    }
    keysPressed = keyToFlag(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    if ((keysHeld & keyToFlag(keyCode)) != 0) {
      keysPressed &= ~keyToFlag(keyCode);
      return;
    }
    keysReleased |= keyToFlag(keyCode);
  }

  protected final void keyRepeated(int keyCode) {
    if (inputLockTimer > 0) {
      return;
    }
    keysPressed = keyToFlag(keyCode);
  }

  protected final void paint(Graphics g) {
    // keys that went down since the last frame
    keyEvents = ~keysHeld & keysPressed;
    keysHeld = keysPressed;
    if (loading) {
      return;
    }
    drawCurrentScreen(g);
    updateMusic();
    if (keysReleased != 0) {
      keysPressed = 0;
    }
    keysReleased = 0;
  }

  public final synchronized void playerUpdate(Player player, String event, Object eventData) {
    if (event == "started") {
      playing = true;
      return;
    }
    if (event == "stopped" || event == "endOfMedia") {
      playing = false;
    }
  }

  public final void run() {
    gameState = 8;
    frameCount = 0;
    while (gameState != -1) {
      if (inputLockTimer > 0) {
        inputLockTimer--;
      }
      long frameStarted = System.currentTimeMillis();
      if (timerPaused) {
        int timer = (int) (frameStarted - lastTime);
        stats[5] += timer;
        timerPaused = false;
      }
      lastTime = frameStarted;
      if (!loading) {
        repaint();
        serviceRepaints();
      }
      if (gameState == 8) {
        waitUntil(50L);
      } else {
        waitUntil(66L);
      }
      frameCount++;
      while (System.currentTimeMillis() - frameStarted < 66) {
        Thread.yield();
      }
    }
    persistState(true);
    closePlayers();
    cMIDlet.instance.destroyApp(true);
  }

  public final synchronized void updateMusic() {
    if (playing) {
      return;
    }
    if (-1 != pendingMusic && null != players[pendingMusic]) {
      if (-1 != playingMusic && null != players[playingMusic] && Player.STARTED == players[playingMusic].getState()) {
        return;
      }
      try {
        players[pendingMusic].realize();
        players[pendingMusic].start();
        playingMusic = pendingMusic;
        pendingMusic = -1;
      } catch (MediaException e) {
      } catch (IllegalStateException e) {
        soundUnavailable = true;
      }
    }
  }

  public final void activate() {
    if (loading) {
      loading = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      setFullScreenMode(true);
    }
    repaint();
  }
}
