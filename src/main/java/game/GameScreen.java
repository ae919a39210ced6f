/*
 * Provides the game's screen services on top of a Canvas: modal panels and menus, a resource
 * loader for packed sections, GIF and LZSS decoding, HTTP download, map-to-screen coordinate
 * conversion and MIDI playback. Each show method sets menuState and the panel fields, then
 * repaints in a loop until handleKey, fed with key events, sets menuState back to 0; paint draws
 * whatever state is current. Resource reads go through openStream, which compares the section
 * number with localCounts to choose between the bundled file and a cached pack, inflates map and
 * script packs with lzssDecompress, and leaves the stream at the wanted section, whose two-byte
 * length callers read first. The constructor must run first, because it loads the corner images
 * that paintFrame draws and the shared tableCache that readIntArray and readStringAt read.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

///////////////////////////////////////////////////////////////////////////////////////////////////
// GameScreen.java -- 屏幕管理
///////////////////////////////////////////////////////////////////////////////////////////////////

// 图形屏幕管理类
public class GameScreen {
    // 引用的画布
    private Canvas canvas = null;
    // 最大分页缓存
    private static final int PAGE_CACHE_SIZE = 0x3000;

    // 本地按键
    private static final int KEY_LEFT_SOFT                = -6;            // 左软键
    /**
     * KEY_RIGHT_SOFT also stands for the FIRE key, because handleKey rewrites any key whose game
     * action is FIRE to this code; showConfirm returns true only when this value closed the
     * dialog.
     */
    private static final int KEY_RIGHT_SOFT               = -7;            // 右软键
    /**
     * The four direction codes are matched as raw key codes in handleKey next to the keypad digits
     * 2, 4, 6 and 8, so either the arrows or the digits move the selection.
     */
    private static final int KEY_UP       = -1;
    private static final int KEY_LEFT     = -3;
    private static final int KEY_DOWN     = -2;
    private static final int KEY_RIGHT    = -4;
    private static final int KEY_CANCEL              =-42;
    /**
     * handleKey stores the raw closing key code in lastAction, so after a dialog it holds
     * KEY_LEFT_SOFT, KEY_RIGHT_SOFT or -8, not one of these action numbers.
     */
    private static final int ACTION_NONE     = 0;            // 无动作
    private static final int ACTION_FIRST    = 1;            // 动作1
    private static final int ACTION_SECOND   = 2;            // 动作2
    private static final int ACTION_THIRD    = 3;            // 动作3
    private static final int ACTION_FOURTH   = 4;            // 动作4
    private static final int ACTION_FIFTH    = 5;            // 动作5
    
    // 屏幕宽度
    public int screenWidth = 0;
    // 屏幕高度
    public int screenHeight = 0;
    // 地图坐标转换时的偏移量
    public int tiltOffset = 0;
    public int scrollBase = 0;
    // 方格大小
    private static final int SIZE_UNIT=0x18;
    // 资源服务器地址
    public  static      String serverHost       = "download.example";
    // 资源文件读取缓存大小
    private static final  int RES_CACHE_SIZE        = 0x1400;

    // 字体
    public Font font = null;
    // 字体高度
    public int lineHeight = 0;

    // 最后按下的键
    public int lastKeyCode = 0;

    // 系统菜单状况
    public int menuState = 0;

    // 系统菜单状况 - 菜单列表
    public static final int STATE_MENU               = 1;
    // 系统菜单状况 - 信息框
    public static final int STATE_MESSAGE            = 2;
    // 系统菜单状况 - 带标题图像的竖排菜单
    public static final int STATE_IMAGE_MENU         = 3;
    // 系统菜单状况 - 载入提示
    public static final int STATE_LOADING            = 4;
    /**
     * handleKey and paint have no case for STATE_TITLE_MENU, so while it is set paint draws
     * nothing and keys only update lastKeyCode.
     */
    public static final int STATE_TITLE_MENU         = 5;
    // 系统菜单状况 - 卷轴文本列表
    public static final int STATE_SCROLL_LIST         = 6;
    // 系统菜单状况 - 确认信息框
    public static final int STATE_CONFIRM_DIALOG     = 7;
    // 系统菜单状况 - 等待按键画面
    public static final int STATE_KEY_WAIT     = 8;

    // 边框贴图
    public Image[] frameImages = null;
    // 游戏标题图像
    public Image titleImage = null;
    // 底部图像
    public Image bottomImage = null;
    // 四角图像
    public Image[] cornerImages = null;
    // 当前显示状态的位置信息、大小信息
    public int panelX = 0, panelY = 0, panelWidth = 0, panelHeight = 0;
    // 当前显示的图标
    public IconDrawer overlayIcon = null;
    // 当前显示到的字符位置
    public int textEnd = 0;

    // 当前显示状态的信息内容
    public String messageText = null;

    // 菜单内容选项
    private String[] menuItems = null;
    // 菜单内容数量
    private int itemCount = 0;
    // 当前的选项
    public int selectedIndex = 0;
    // 为 true 时左软键不能取消菜单
    public boolean noCancel = false;
    // 选择时是否关闭信息框
    public boolean closeOnSelect = false;

    // 对于 STATE_CONFIRM_DIALOG 状态，返回上一个按下的键
    public int lastAction = ACTION_NONE;
    /**
     * Holds the lines shown in STATE_SCROLL_LIST. showList sets it and clears it afterwards, and
     * handleKey and paint read its length directly, so it must be non-null whenever menuState is
     * STATE_SCROLL_LIST.
     */
    public String[] listItems = null;
    /**
     * Resource ids pack three fields. Bits 16-23 pick the pack, which indexes localCounts and the
     * cached slot. Bits 8-15 pick the bundled file in resourcePaths. Bits 0-7 pick the block that
     * skipBlock skips to at the head of that file. For example, 0x10000 gives pack 1, file 0 and
     * block 0.
     */
    public static final int RES_SPRITE          = 0x10000;
    public static final int RES_TILE                = 0x20001;
    public static final int  RES_GROUND = 2;
    public static final int  RES_EFFECT = 3;
    public static final int  RES_UI = 4;
    public static final int RES_SPRITE_DEF     = 0x30100;
    /**
     * 0x40101 gives pack 4, file 1 ("/data.png") and block 1; when this pack comes from the cache,
     * openStream inflates it with lzssDecompress, as it does for RES_SCRIPT.
     */
    public static final int RES_MAP            = 0x40101;
    /**
     * Script sections are found by record index with skipToRecord instead of skipBlock, and
     * openStream does not subtract the local count from their bank number.
     */
    public static final int RES_SCRIPT         = 0x50102;
    /**
     * RES_TABLES and RES_MIDI have no pack bits, so they fall in pack 0, whose local count is 0x7F
     * (127); both come from file 1, as block 3 and block 4.
     */
    public static final int RES_TABLES              = 0x103;
    public static final int RES_MIDI                = 0x104;
 
 
    // 各资源包中存放在本地资源文件里的区段数量
    public static byte[] 		localCounts =    new byte[]{0x7F, 0x08, 0x3D , 0x10, 0x14, 0x65};
    /**
     * BANK_* values are plain section numbers passed as the bank argument of openStream and the
     * loaders built on it.
     */
    public static final int BANK_ZERO = 0;
    public static final int BANK_ONE = 1;
    public static final int BANK_TWO = 2;
    public static final int BANK_THREE = 3;
    public static final int BANK_FOUR = 4;
    public static final int BANK_FIVE = 5;
    public static final int BANK_SIX = 6;
    public static final int BANK_SEVEN = 7;
    public static final int DIR_ZERO = 0;
    public static final int DIR_ONE = 1;
    public static final int DIR_TWO = 2;
    public static final int DIR_THREE = 3;
    public static final int DIR_FOUR = 4;
    
    // 资源磁盘文件名
    private final        String[] resourcePaths   = new String[] {"/image.png", "/data.png"};
    // 下载磁盘文件名
    public final  String downloadStore     = "down";

 public final  String rcTag           = "rc";


    public int  initFlag        = 0;

    public static final int SOFTKEY_NONE = 0;
    public static final int SOFTKEY_LEFT = 1;
    public static final int SOFTKEY_RIGHT = 2;
    public static final int SOFTKEY_BOTH = 3;

    private static final int FOCUS_INDEX_A           = 6;
    private static final int FOCUS_INDEX_B            = 0x1;
    private static final int FOCUS_INDEX_C           = 0x2;
    private static final int FOCUS_INDEX_D              = 0x3;
    private static final int FOCUS_INDEX_E             = 0x4;
    private static final int FOCUS_INDEX_F          = 0x5;
    private static final int FOCUS_INDEX_G          = 0x6;
    public static int currentBank=0;
    // 游戏音乐播放器
    private Player midiPlayer;


    // 游戏中各种资源缓存
    private static byte []  tableCache      = null;
    /**
     * cacheStreamB to cacheStreamF back slots 1 to 5 of openCachedStream. While a slot is null,
     * every open of that pack reads the file "/<resourceBank>/<slot>.png" from the jar again.
     */
    private static  byte[] cacheStreamB    = null;
    private static byte[]  cacheStreamC    = null;
    private static byte []  cacheStreamD  = null;
    private static byte[] cacheStreamE  = null;
    private static byte[] cacheStreamF  = null;



    // 资源缓存索引
    // 查找 0 级缓存的索引
    private static final int SLOT_ZERO                 = 0;
    // 查找 1 级缓存的索引
    private static final int SLOT_ONE                 = 1;
    // 查找 2 级缓存的索引
    private static final int SLOT_TWO                 = 2;

    /**
     * Names the folder that openCachedStream uses for uncached pack files; it is static, so
     * setResourceBank and selectBank change it for every instance.
     */
    public static int resourceBank = 1;
    // 构造 GameScreen 对象
    public GameScreen(Canvas canvas) {
        // The fields are reset here; the real canvas, font and screen size are filled in below,
        // and the canvas must be stored before getWidth and getHeight are read through it.
        this.canvas = null;

        // 缺省字体
        this.font = null;
        // 字体高度
        this.lineHeight = 0;

        // 边框贴图
        this.frameImages = null;
        // 四角图像
        this.cornerImages = null;
        // 当前显示状态的位置信息、大小信息
        this.panelX = 0;
        this.panelY = 0;
        this.panelWidth = 0;
        this.panelHeight = 0;
        // 当前显示的图标
        this.overlayIcon = null;
        // 当前显示到的字符位置
        this.textEnd = 0;

        // 当前显示状态的信息内容
        this.messageText = null;

        // 菜单内容选项
        this.menuItems = null;
        // 菜单内容数量
        this.itemCount = 0;
        // 当前的选项
        this.selectedIndex = 0;
        this.noCancel = false;
        // 选择时是否关闭信息框
        this.closeOnSelect = false;

        // 选项列表的内容
        this.listItems = null;


        // 初始化完毕
        this.initFlag = 1;


        // 游戏音乐播放器
        this.midiPlayer = null;
        // 初始化字体
        this.font = Font.getDefaultFont();
        // lineHeight is the font height minus 2 and spaces menu rows, vertical text and list
        // lines; paintDialog instead steps by the full font height plus 4.
        this.lineHeight = font.getHeight() - 2;

        // menuState 0 is the hidden state: paint returns at once, and handleKey only records
        // lastKeyCode.
        this.menuState = 0;

        this.canvas = canvas;
        // The screen size is read once here, and all later dialog, menu and list layout uses these
        // stored values.
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        // 加载四角图像 (由左上角图像翻转得到其余三角)
        this.cornerImages = new Image[4];
        // The corner art is GIF data in RES_UI section 0. Since 0 is below localCounts[0] = 127,
        // it is read from "/image.png", block 4. paintFrame reads the size of entry 0, so it
        // depends on this load succeeding.
        this.cornerImages[0] = loadFramedImage(RES_UI, BANK_ZERO);
        // Mode 1 mirrors horizontally for the top-right corner, mode 2 vertically for bottom-left,
        // and mode 4 turns 180 degrees for bottom-right, matching where paintFrame draws entries
        // 1, 2 and 3.
        this.cornerImages[1] = rotateImage(this.cornerImages[0], 1);
        this.cornerImages[2] = rotateImage(this.cornerImages[0], 2);
        this.cornerImages[3] = rotateImage(this.cornerImages[0], 4);
        // tableCache holds the whole RES_TABLES block (file 1, block 3). readIntArray and
        // readStringAt open tables inside it through openStreamAt, so it must be loaded before
        // either is called.
        tableCache=loadRawResource(RES_TABLES);

    }

    // 延迟 millis 毫秒
    public static void sleepMillis(int millis) {
        // An interrupt ends the sleep early and is dropped without notice.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {}
    }


    // 从互联网上下载一个文件
    public byte[] downloadFile(String file) {
        // Builds an http URL from serverHost and file and opens a read connection with timeouts
        // enabled. A loading message is painted between steps, each through showLoading's blocking
        // repaint; the percentages are fixed steps, not counts of bytes received.
        System.out.println("download A..."+file);
        java.io.InputStream is = null;
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        int len = 0;

        try {
            ContentConnection Conn = (ContentConnection)Connector.open(
                "http://" + serverHost + "/" + file, Connector.READ, true);
            showLoading("下载资源包10%.....");
            is = Conn.openInputStream();
            showLoading("下载资源包12%.....");
            len = (int)Conn.getLength();
            // getLength gives -1 when the server sends no length, and the body is then copied byte
            // by byte until end of stream. Otherwise exactly len bytes are read into a new array,
            // and a short body leaves the tail zero, since readFully stops at end of stream
            // without an error.
            if (len == -1) {
                showLoading("下载资源包15%.....");
                baos = new ByteArrayOutputStream();
                int ch;
                showLoading("下载资源包25%.....");
                while ((ch = is.read()) != -1) {
                    baos.write(ch);
                }
                showLoading("下载资源包65%....");
                data = baos.toByteArray();
                baos.close();
            } else {
                showLoading("下载资源包25%......");
                data = new byte[len];
                readFully(is, data, 0, len);
                showLoading("下载资源包45%.....");
            }
            is.close();
            Conn.close();
        } catch (Exception e) { // 只要有一个出错，则返回 null
            data = null;
        }

        baos = null;
        return data;
    }

    // 通过代理网关从互联网上下载一个文件
    public byte[] downloadFromProxy(String file) {
        // Follows the same steps as downloadFile, but connects to a fixed gateway host and sends
        // serverHost in the X-Online-Host header, with Accept set to any type.
        System.out.println("download MthFor..."+file);
        java.io.InputStream is = null;
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        int len = 0;

        try {
            HttpConnection Conn = (HttpConnection)Connector.open(
                "http://" + "10.0.0.172:80/" + file, Connector.READ, true);
            Conn.setRequestProperty("X-Online-Host" , serverHost);
            Conn.setRequestProperty("Accept" , "*/*");
            showLoading("下载资源包10%.....");
            is = Conn.openInputStream();
            showLoading("下载资源包12%.....");
            len = (int)Conn.getLength();
            if (len == -1) {
                showLoading("下载资源包15%.....");
                baos = new ByteArrayOutputStream();
                int ch;
                showLoading("下载资源包25%.....");
                while ((ch = is.read()) != -1) {
                    baos.write(ch);
                }
                showLoading("下载资源包65%....");
                data = baos.toByteArray();
                baos.close();
            } else {
                showLoading("下载资源包25%......");
                data = new byte[len];
                readFully(is, data, 0, len);
                showLoading("下载资源包45%.....");
            }
            is.close();
            Conn.close();
        } catch (Exception e) { // 只要有一个出错，则返回 null
            data = null;
        }

        baos = null;
        return data;
    }

    // 从 is 中读取一个 size 大小的小端模式的数值
    public int readIntLe(java.io.InputStream is, int size) {
        // Bytes are combined little-endian. The first byte is masked to 0-255, but later bytes are
        // shifted unmasked, so a set top bit sign-extends: size 2 with bytes 0xFF, 0xFF gives 255
        // + (-1 << 8) = -1, while 0x34, 0x12 gives 0x1234. Size 1 returns 0-255. An exception, for
        // example from a null stream, gives -1.
        byte[] buf = new byte[size];
        int value = 0;
        int i = 0;

        try {
            this.readFully(is, buf, 0, size);
            value = buf[i] & 0xFF;
            for (i++; i < size; i++) {
                value += (buf[i] << (i * 8));
            }
        } catch (Exception e) {
            value = -1;
        }

        buf = null;
        return value;
    }

    // 从 is 中读取一个 size 大小的小端模式的无符号数值
    public int readUnsignedLe(java.io.InputStream is, int size) {
        // Every byte is masked before shifting, so size 2 with bytes 0xFF, 0xFF gives 65535; this
        // is the reader used for all two-byte lengths here. A short stream leaves the missing
        // bytes as zero, because readFully does not throw at end of stream; only an exception
        // yields -1.
        byte[] buf = new byte[size];
        int value = 0;
        int i = 0;

        try {
            this.readFully(is, buf, 0, size);
            value = buf[i] & 0xFF;
            for (i++; i < size; i++) {
                value += ((buf[i] & 0xFF) << (i * 8));
            }
        } catch (Exception e) {
            value = -1;
        }

        buf = null;
        return value;
    }

    // 从 is 中读取一个 UTF-8 编码的字符串
    public String readUtfString(java.io.InputStream is) {
        String ret = null;

        try {
            // readUTF reads a two-byte big-endian length followed by modified UTF-8 bytes, unlike
            // the little-endian numbers elsewhere here. Any IOException, including end of stream,
            // gives null.
            DataInputStream dis = new DataInputStream(is);
            ret = dis.readUTF();
        } catch (java.io.IOException e) {
            ret = null;
        }

        return ret;
    }

    // 略过 size 个区段
    public void skipBlock(java.io.InputStream is, int size) {
        try {
            // Skips size two-byte header entries, reads the next entry as a byte count and skips
            // that many bytes. For example, size 3 skips 6 bytes, reads bytes 6-7 as, say, 0x0120
            // = 288, and skips 288 more. Errors are swallowed, leaving the stream wherever it
            // stopped.
            long repeat = ((long)size * 2);

            // 前 size * 2 个字节为索引
            this.skipFully(is, repeat);

            // 2 个字节为长度
            repeat = this.readUnsignedLe(is, 2);
            // 略过该区段
            this.skipFully(is, repeat);
        } catch (Exception e) {}
    }
    // 查找 is 中的索引项为 targetIndex 的区段
    public void skipToRecord(java.io.InputStream is, int targetIndex) {
        try {
            // 前 1 个字节为索引数量
            int count = this.readIntLe(is, 1);

            int i;
            for (i = 0; i < count; i++) {
                // 1 个字节为区段索引
                int index = this.readIntLe(is, 1);
                // 2 个字节为区段长度
                int length = this.readUnsignedLe(is, 2);
                // 若找到索引项，则跳出
                if (targetIndex == index) break;

                // 略过该区段
                this.skipFully(is, length);
            }
        } catch (Exception e) {}
    }

    // 从 is 中读取 size 大小的数据到 buf 中，读错误交给调用者
    public void readFully(java.io.InputStream is, byte[] buf, int off, int size) throws java.io.IOException {
        // Repeats read until size bytes have arrived or read returns -1. At end of stream it
        // returns without error and leaves the rest of buf untouched, while an IOException from
        // read passes to the caller. For size 0, one zero-length read is made.
        int pos = 0;
        int read = 0;

        do {
            read = is.read(buf, off + pos, size - pos);
            if (read == -1) break;
            pos += read;
        } while (pos < size);
    }

    // 从 is 中略过 size 大小的数据
    public void skipFully(java.io.InputStream is, long size) {
        // skip may skip fewer bytes than asked, so the loop asks again for the remainder; any
        // exception ends the skip quietly.
        long pos = 0;
        long read = 0;

        try {
            do {
                read = is.skip(size - pos);
                if (read == -1) break;
                pos += read;
            } while (pos < size);
        } catch (Exception e) {}
    }
   // 从资源中读取 entryCount / width 个数字
   public int[] readIntArray(int table, int index, int entryCount, int width) {
       int[] data = null;
       // Opens block table of tableCache and drops its two-byte length. Each group is entryCount
       // bytes long: index groups are skipped, then entryCount / width unsigned values of width
       // bytes each are read. For example, entryCount 12, width 2 and index 3 skip 36 bytes and
       // return 6 values. An exception returns whatever was filled.
       InputStream is = openStreamAt(tableCache, table);
       this.readIntLe(is, 2);
       try {
           data = new int[entryCount / width];

           // 略过前 index 组数据
           this.skipFully(is, index * entryCount);

           for (int i = 0; i <  entryCount / width; i++) {
               data[i] = this.readUnsignedLe(is, width);
           }
           is.close();
       } catch (Exception e) {}
       return data;
   }

    // 从指定的资源中读取索引 index 位置的字符串
    public String readStringAt(int table, int index) {
        String str = null;
        // The local SLOT_TWO is the size of the table's two-byte length, which is dropped. After
        // it the table is a run of readUTF strings, and index strings are read and discarded
        // before the wanted one. An index past the end gives null, because readUTF fails at end of
        // stream.
        final int SLOT_TWO=2;
        InputStream is = openStreamAt(tableCache, table);
        // 略过不需要的内容
        this.readIntLe(is, SLOT_TWO);

        try {
            for (int i = 0; i < index; i++) {
                this.readUtfString(is);
            }
            str = this.readUtfString(is);

            is.close();
        } catch (Exception e) {}

        return str;
    }

    // 从记录集文件中读取一条完整记录
    public byte[] readRecord(javax.microedition.rms.RecordStore rs, int recordId) {
        byte[] buf = null;
        int len = 0;
        int pos = 0;
        int read = 0;

        try {
            // getRecord copies into buf starting at pos and returns the number of bytes copied,
            // and the loop repeats until len is reached. A RecordStoreException or an invalid id
            // gives null.
            len = rs.getRecordSize(recordId);
            buf = new byte[len];

            do {
                read = rs.getRecord(recordId, buf, pos);
                if (read == -1) break;
                pos += read;
            } while (pos < len);
        } catch (Exception e) {
            buf = null;
        }

        return (buf);
    }

    // 根据 dataId 打开相应的输入流
    public InputStream openStream(int dataId, int bank) {
        java.io.InputStream is = null;

        // Bits 16-23 of dataId index localCounts. For RES_MAP (pack 4, count 20), bank 23 goes to
        // cached pack 4 and, after the correction below, to section 3; bank 5 reads "/data.png",
        // block 1.
        if (bank >= this.localCounts[(dataId >> 16) & 0xFF]) {
            // 来自于资源包缓存的读取

            // 等待资源包可用
            while ((is = openCachedStream((dataId >> 16) & 0xFF)) == null);

            // 修正
            if (dataId != RES_SCRIPT) {
                bank -= this.localCounts[dataId >> 16];
            }

            // 解压与解析
            if (dataId == RES_MAP || dataId == RES_SCRIPT) {
                byte[] buf;
                byte[] dat;
                int len;

                len = this.readUnsignedLe(is, 2);
                len += 2;
                buf = new byte[len];
                try {
                    this.readFully(is, buf, 0, len);
                    is.close(); // 关闭
                } catch (Exception e) {}

                dat = this.lzssDecompress(buf);
                buf = null;

                // Collection is requested after each buffer is dropped, so that the compressed
                // copy can be reclaimed before the inflated data is used.
                System.gc();

                is = new ByteArrayInputStream(dat);
                dat = null;

                System.gc();
            }
        } else {
            // 来自于本地资源包的读取
            try {
                is = this.getClass().getResourceAsStream(this.resourcePaths[(dataId >> 8) & 0xFF]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 不同块头部索引不一样
            this.skipBlock(is, dataId & 0xFF);

            // 修正
            this.readUnsignedLe(is, 2);
        }

        // 查找目标区段
        switch (dataId) {
            default:
                this.skipBlock(is, bank);
                break;
            case RES_SCRIPT:
                this.skipToRecord(is, bank);
                break;
        }

        return is;
    }

    // 用指定资源生成一张图像
    public Image loadImage(int resId, int bank) {
        // The section is a two-byte length followed by encoded image bytes in a form
        // Image.createImage accepts, such as PNG; bad data or a decode failure gives null.
        Image img = null;
        byte[] buf = null;
        InputStream is = null;
        int len = 0;

        // 打开相应的流
        is = this.openStream(resId, bank);

        // 读取原始图片数据
        len = this.readUnsignedLe(is, 2);
        buf = new byte[len];
        try {
            this.readFully(is, buf, 0, len);
            // 生成
            img = Image.createImage(buf, 0, len);

            is.close(); // 关闭
        } catch (Exception e) {
        }
        is = null;
        buf = null;

        return img;
    }

    // 用指定资源中的 GIF 数据生成一张图像
    public Image loadFramedImage(int resId, int bank) {
        // Unlike loadImage, the section holds GIF data for decodeGif. The length prefix is dropped
        // because decodeGif returns after the first image. Exceptions print a stack trace and null
        // is returned.
        Image me = null;

        // 打开相应的流
        InputStream is = this.openStream(resId, bank);

        try {
            // 略过长度
            this.readIntLe(is, 2);
            // 生成
            me = this.decodeGif(is);

            is.close();
            // 关闭
        } catch (Exception e) {
            e.printStackTrace();
        }

        is = null;

        return me;
    }

    // 打开缓存流
    public InputStream openCachedStream(int bank) {
        // Slots 1 to 5 map to cacheStreamB to cacheStreamF; slot 0 or any other value has no cache
        // and goes straight to the file. Each call wraps the cached array in a new stream, so
        // every caller gets its own read position.
        ByteArrayInputStream bais = null;
        RecordStore rs = null;
        int count = 0;

        try {
            switch (bank) {
                case SLOT_ONE:
                    // 打开 1 级缓存
                    if (cacheStreamB != null) {
                        bais = new ByteArrayInputStream(cacheStreamB);
                    }else{
                    bais=null;
                    }
                    break;
                case SLOT_TWO:
                    // 打开 2 级缓存
                    if (cacheStreamC != null) {
                        bais = new ByteArrayInputStream(cacheStreamC);
                    }else{
                    bais=null;
                    }
                    break;
                case 3:
                    // 打开 3 级缓存
                    if (cacheStreamD != null) {
                        bais = new ByteArrayInputStream(cacheStreamD);
                    }else{
                    bais=null;
                    }
                    break;
                case 4:
                    // 打开 4 级缓存
                    if (cacheStreamE != null) {
                        bais = new ByteArrayInputStream(cacheStreamE);
                    }else{
                    bais=null;
                    }
                    break;
                case 5:
                    // 打开 5 级缓存
                    if (cacheStreamF != null) {
                        bais = new ByteArrayInputStream(cacheStreamF);
                    }else{
                    bais=null;
                    }
                    break;
            }
            // The fallback reads the whole pack file; for example, resourceBank 1 and slot 4 give
            // "/1/4.png". It is copied in 0x1400-byte chunks into one array before being wrapped.
            if (bais == null) {
                // 没有缓存则从资源文件读取
                java.io.InputStream is = this.getClass().getResourceAsStream(
                        "/"+resourceBank+"/" + bank + ".png");

                // 读到流的结尾，available() 不一定是整个文件的大小
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] chunk = new byte[RES_CACHE_SIZE];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    baos.write(chunk, 0, n);
                }
                byte[] buf = baos.toByteArray();

                is.close();
                // 关闭

                is = null;

                bais = new ByteArrayInputStream(buf, 0, buf.length);
                buf = null;
            }
        } catch (Exception e) {
            // A missing file (null stream) or a read error shows a blocking alert with the
            // exception text, and null is returned, which openStream answers by trying again.
            showAlert("get store"+e.toString());
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bais;
    }

    // 打开 buf 流并略过 skip 个区段
    public InputStream openStreamAt(byte[] buf, int skip) {
        // Wraps buf and skips skip blocks of the skipBlock layout; on tableCache this leaves the
        // stream at the chosen table's two-byte length.
        InputStream is = new ByteArrayInputStream(buf);

        this.skipBlock(is, skip);

        return is;
    }

    // 获得 dataId 资源的字节数据
    public byte[] loadRawResource(int dataId) {
        java.io.InputStream is = null;
        byte[] buf = null;

        try {
            is = this.getClass().getResourceAsStream(this.resourcePaths[(dataId >> 8) & 0xFF]);
            this.skipBlock(is, dataId & 0xFF);
            int len = this.readUnsignedLe(is, 2);
            buf = new byte[len];
            this.readFully(is, buf, 0, len);

            is.close(); // 关闭
        } catch (Exception e) {}

        is = null;
        return buf;
    }

    // 获得缺省的模式
    protected int getDefaultMode() {
        return 0;
    }

    // 选择资源包
    public int selectBank(int mode) {
        // Only sets the static resourceBank used in cached pack file paths, and always returns 0.
        this.setResourceBank(mode);

        return 0;
    }

    // 检查是否存在特定名称的记录集文件
    public boolean hasRecordStore(String name) {
        int index = 0;
        // listRecordStores returns null when the suite has no record stores, which counts as
        // absent. index holds the position plus one, so 0 means no name matched exactly; the
        // comparison is case-sensitive.
        String[] rsList = RecordStore.listRecordStores();
        if (rsList == null) {
            return false;
        }

        for (int i = 0; i < rsList.length; i++) {
            if (rsList[i].compareTo(name) == 0) {
                index = i + 1;
                break;
            }
        }

        if (index > 0) {
            return true;
        }

        return false;
    }



    // 验证记录集文件的头部信息是否有效
    protected boolean validateHeader(byte[] data) {
        // The data starts with five two-byte little-endian entries. Entry i plus (i + 1) * 2
        // points at another two-byte value, and the five values are added to 20; the header is
        // valid when the sum equals data.length. For example, entry 0 bytes 0x0A, 0x00 give index
        // 2 + 10 = 12, and the value in bytes 12-13 is added. High bytes are sign-extended, and
        // data that is too short throws ArrayIndexOutOfBoundsException to the caller.
        int offset = 20;
        int index = 0;
        final int LE=2;
        for (int i = 0; i < 5; i++) {
            index = ((i + 1) * LE) + +(data[i * LE] & 0xFF) + (data[i * LE + 1] << 8);
            offset += (data[index] & 0xFF) + (data[index + 1] << 8);
        }
        return offset == data.length;
    }

    // 处理按键事件
    public void handleKey(int keyCode) {
        // 记录最后按键
        this.lastKeyCode = keyCode;
        // 中间键视为右软键
        if (this.canvas.getGameAction(this.lastKeyCode) == Canvas.FIRE) {
            this.lastKeyCode = KEY_RIGHT_SOFT; // 右软键
        }

        // 根据不同的状态来处理不同的按键
        switch (this.menuState) {
            // In a list menu the right soft key closes the menu with the current index, and the
            // left soft key closes it with -1 unless noCancel is set. Up and down wrap around:
            // with 4 items, down from 3 gives 0 and up from 0 gives 3. With closeOnSelect set, any
            // move also closes the menu and returns the new index.
            case STATE_MENU:    // 菜单列表
                switch (this.lastKeyCode) {
                    case KEY_RIGHT_SOFT:     // (确定，O)
                        this.menuState = 0; // STATE_HIDDEN;
                        break;
                    case KEY_LEFT_SOFT:     // (取消，C)
                        if ((this.noCancel) ||
                            (this.menuState == STATE_IMAGE_MENU)) break;
                        this.menuState = 0; // STATE_HIDDEN;
                        this.selectedIndex = -1;
                        break;
                    case KEY_DOWN://DOWN
                    case Canvas.KEY_NUM8:
                        this.selectedIndex++;
                        if (this.selectedIndex >= this.itemCount) {
                            this.selectedIndex = 0;
                        }
                        if (this.closeOnSelect) this.menuState = 0; // STATE_HIDDEN;
                        break;
                    case KEY_UP:// UP
                    case Canvas.KEY_NUM2:
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        if (this.closeOnSelect) // 关闭菜单
                            this.menuState = 0; // STATE_HIDDEN;

                        break;
                }
                break;
            // The message box closes on the clear key (-8) or either soft key, and the key is
            // stored in lastAction.
            case STATE_MESSAGE:      
                switch (this.lastKeyCode) {
                    case -8:     // (清除键)
                    case KEY_LEFT_SOFT:     // (取消，C)
                    case KEY_RIGHT_SOFT:     // (确定，O)
                        this.menuState = 0; // STATE_HIDDEN;
                        this.lastAction = this.lastKeyCode;
                        break;
                }
                break;
            // In the image menu the left soft key never closes the menu, because the state test
            // here always matches, so showImageMenu never gets -1 through it. paint draws the
            // items right to left, so RIGHT steps to the lower index and LEFT to the higher, both
            // wrapping.
            case STATE_IMAGE_MENU:      // 竖排菜单
                switch (this.lastKeyCode) {
                    case KEY_RIGHT_SOFT:     // (确定，O)
                        this.menuState = 0; // STATE_HIDDEN;
                        break;
                    case KEY_LEFT_SOFT:     // (取消，C)
                        if ((this.noCancel) || (this.menuState == STATE_IMAGE_MENU)) break;
                        this.menuState = 0; // STATE_HIDDEN;
                        this.selectedIndex = -1;
                        break;
                    case KEY_RIGHT:     // RIGHT
                    case Canvas.KEY_NUM6:
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.itemCount - 1;
                        }
                        if (this.closeOnSelect) // 关闭菜单
                            this.menuState = 0; // STATE_HIDDEN;
                        break;
                    case KEY_LEFT:     // LEFT
                    case Canvas.KEY_NUM4:
                        this.selectedIndex++;
                        if (this.selectedIndex >= this.itemCount) {
                            this.selectedIndex = 0;
                        }
                        if (this.closeOnSelect) this.menuState = 0; // STATE_HIDDEN;
                        break;
                }
                break;
            // The scroll list clamps instead of wrapping: selectedIndex stays between 0 and
            // listItems.length - 1 and is the first line drawn. Only the left soft key closes it.
            case STATE_SCROLL_LIST:    // 卷轴
                switch (this.lastKeyCode) {
                    case KEY_LEFT_SOFT:     // (返回)
                        this.menuState = 0; // STATE_HIDDEN;
                        break;
                    case KEY_DOWN:
                    case Canvas.KEY_NUM8:
                        if (this.selectedIndex < this.listItems.length - 1) {
                            this.selectedIndex++;
                        }
                        break;
                    case KEY_UP:
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        }
                        break;
                }
                break;
            // The closing keys are the same as for the message box; showConfirm then reads
            // lastAction to tell confirm from cancel.
            case STATE_CONFIRM_DIALOG:      // 确认信息框
                switch (this.lastKeyCode) {
                    case -8:     // (清除键)
                    case KEY_LEFT_SOFT:     // (取消，C)
                    case KEY_RIGHT_SOFT:     // (确定，O)
                        this.menuState = 0; // STATE_HIDDEN;
                        this.lastAction = this.lastKeyCode;
                        break;
                }
                break;
            // Any key with a nonzero code closes the wait screen, including FIRE after its
            // remapping above.
            case STATE_KEY_WAIT:      // 键等待状态.
                if (this.lastKeyCode != 0)this.menuState = 0;
                break;
        }
    }

    // 绘制当前的系统界面
    public void paint(Graphics g) {
        if (this.menuState == 0) return; // STATE_HIDDEN) return;

        // x and y start at 4, the left and top margin used only by the scroll list; the image menu
        // sets its own values.
        int x = 4;
        int y = 4;
        int i;

        switch (this.menuState) {
            case STATE_MENU:
                // 绘制背景
                paintFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

                // 绘制字符信息
                for (i = 0; i < this.itemCount; i++) {
                    // 绘制字符信息，用颜色表明被选中与非被选中
                    int color = 0xFFFFFF;
                    if (i == this.selectedIndex) {
                        color = 0xFFFF00;
                    }
                    // The colour is split into RGB parts: the selected row is yellow and the
                    // others white, with rows lineHeight apart starting at panelY + 8.
                    g.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
                    g.drawString(this.menuItems[i], this.panelX + 8,
                            this.panelY + 8 + this.lineHeight * i, Graphics.TOP | Graphics.LEFT);
                }

                // 提示信息
                if (this.messageText != null) {
                    // When messageText is set during a menu, a hint box covering the right half of
                    // the screen plus 8 pixels is drawn along the top edge, with the text starting
                    // near the middle.
                    paintFrame(g, this.screenWidth / 2 - 8, 0, this.screenWidth / 2 + 8, this.lineHeight + 16);

                    g.setColor(255, 255, 255);
                    g.drawString(this.messageText, this.screenWidth / 2 - 2, 5,
                        Graphics.TOP | Graphics.LEFT);
                }

                // 设定两个软键
                if (!this.noCancel) {
                    this.setSoftKeys("返回", "选择");
                } else {
                    this.setSoftKeys(null, "选择");
                }
                break;
       
            case STATE_KEY_WAIT:
                // 清除画面
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                // 绘制贴图
                g.drawImage(this.titleImage, this.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0, 0, 0);

                // The prompt blinks: it is drawn while (frameCounter / 20) is even, so it shows
                // for 20 paints and hides for 20; a counter of 25 gives 1, which is odd, so it is
                // hidden. Each paint in this state advances the shared counter.
                i = GameCanvas.frameCounter;
                // 屏幕下方的提示信息
                if (((i / 20) & 1) == 0) {
                    g.drawString("请按任意键",
                        this.screenWidth / 2,
                        this.screenHeight * 3 / 4,
                        Graphics.BASELINE| Graphics.HCENTER);
                }
                GameCanvas.frameCounter++;
                break;
            case STATE_CONFIRM_DIALOG:     
                // 绘制标题
                paintDialog(g);
                // 设定两个软键
                setSoftKeys("取消", "确定");
                break;
            case STATE_MESSAGE:     // 信息框
                // 绘制标题
                paintDialog(g);
                // 设定两个软键
                setSoftKeys(null, "确定");
                break;
                
            case STATE_IMAGE_MENU:     // 竖排菜单
                // 清除画面
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                // 绘制贴图
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, this.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
                }

                // 绘制字符
                x = 108;
                y = 60;
                for (i = 0; i < this.menuItems.length; i++) {
                    if (this.selectedIndex == i) {
                        g.setColor(0xCB5D2D);
                    } else {
                        g.setColor(0xAEA59D);
                    }
                    drawVerticalText(g, this.menuItems[i], x, y);

                    x -= 22;

                }

                // 设定两个软键
                this.setSoftKeys(null, "确定");
                break;

            case STATE_LOADING: // 显示信息
                // 绘制标题
                this.paintDialog(g);

                // 设定两个软键
                this.setSoftKeys(null, null);
                break;
            case STATE_SCROLL_LIST:   
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                g.setColor(255, 255, 0);

                // Lines are drawn from selectedIndex on, each lineHeight + 4 below the last, until
                // the next would reach the bottom. With screen height 208 and lineHeight 14, rows
                // fall at y = 4, 22, ... 184, which is eleven rows.
                i = this.selectedIndex;
                while (i < this.listItems.length) {
                    g.drawString(this.listItems[i], x, y,
                                    Graphics.TOP | Graphics.LEFT);
                    y += this.lineHeight + 4;
                    if (y + this.lineHeight - 2 >= this.screenHeight) {// 已经是整屏最后一行了，停止
                        break;
                    }
                    i++;
                }             
                // 设定两个软键
                this.setSoftKeys("返回", null);              
                break;
        }
    }

    // 绘制带字符的边框
    public void paintDialog(Graphics g) {
        // Text starts 5 pixels inside the panel and moves 15 further right when an icon is drawn
        // near the lower left. Rows step by the font height plus 4, and (panelHeight - 8) /
        // rowHeight rows are filled: height 60 with font height 16 gives 52 / 20 = 2 rows.
        int textY = this.panelY + 5;
        int textX = this.panelX + 5;
        int textHei = font.getHeight() + 4;
        // 绘制背景框
        paintFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        if (this.overlayIcon != null) {
            this.overlayIcon.drawAt(g, this.panelX + 10, this.panelY + this.panelHeight - 10);
            textX += 15;
        }

        // 绘制字符信息
        g.setColor(255, 255, 255);
        int textPointer = 0;
        for (int i = 0; i <  (this.panelHeight - 8) / textHei; i++) {
            int x = 0;
            int index = 0;
            // 一行
            for (; textPointer + index < this.messageText.length(); index++) {
                 x += this.font.charWidth(this.messageText.charAt(textPointer + index));
                 if (x >= this.panelX + this.panelWidth - textX) break;
            }
            g.drawString(this.messageText.substring(textPointer, textPointer + index), textX,
                    textY, Graphics.TOP| Graphics.LEFT);
            textPointer += index;
            textY += textHei;
        }
        this.textEnd = textPointer;
    }

    /**
     * x and y here are the width and height of the box, not a corner. Inside a clip set to the
     * box, edge lines run between the corners, two light inset rectangles and a dark fill form the
     * body, and the corner images go on top; the clip is then reset to the full screen. The corner
     * size comes from image 0, so all four images must share it.
     */
    public void paintFrame(Graphics g, int x0, int y0, int x, int y) {
        g.setClip(x0, y0, x, y);
        g.setColor(0xE79E00);
        int width = this.cornerImages[0].getWidth();
        int height = this.cornerImages[0].getHeight();
        g.drawLine(x0 + width,    y0,              x0 + x - width - 1,  y0);
        g.drawLine(x0 + width,    y0 + y - 1,      x0 + x - width - 1,  y0 + y - 1);
        g.drawLine(x0,            y0 + height,     x0,                  y0 + y - height - 1);
        g.drawLine(x0 + x - 1,    y0 + height,     x0 + x - 1,          y0 + y - height - 1);

        g.setColor(0xFFFCD8);
        g.drawRect(x0 + 1,  y0 + 1, x - 3,  y - 3);
        g.drawRect(x0 + 3,  y0 + 3, x - 7,  y - 7);

        g.setColor(0x734708);
        g.fillRect(x0 + 4,  y0 + 4, x - 8,  y - 8);

        g.drawImage(this.cornerImages[0], x0, y0,   0);
        g.drawImage(this.cornerImages[1], x0 + x - width, y0, 0);
        g.drawImage(this.cornerImages[2], x0, y0 + y - height, 0);
        g.drawImage(this.cornerImages[3], x0 + x - width, y0 + y - height, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    // 竖排绘制字符串
    public void drawVerticalText(Graphics g, String text, int x, int y) {
        // Each character goes lineHeight + 4 below the previous one at the same x, with no
        // wrapping, so long strings run off the bottom of the screen.
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += this.lineHeight + 4;
        }
    }

    // 设置两个软键的文本
    public void setSoftKeys(String cancel, String ok) {}

    // 显示信息对话框，返回实际显示的文字数量
    public int showDialog(String info, int x, int y, int width, int height, IconDrawer icon) {
        // Blocks the caller. One repaint with menuState 0 first lets paint draw no panel; the loop
        // then repaints in STATE_MESSAGE and ends only once menuState changes, which handleKey
        // does when a closing key arrives.
        this.messageText = info;

        // 设定位置和大小
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        this.panelHeight = height;
        
        // 设定图标
        this.overlayIcon = icon;

        // 按指定内容绘图
        this.menuState = 0;
        canvas.repaint();
        canvas.serviceRepaints();

        this.menuState = STATE_MESSAGE;
        while (this.menuState == STATE_MESSAGE) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // Clearing lastKeyCode keeps the key that closed the box out of lastKeyCode after the
        // method returns.
        this.messageText = null;

        // 修复输入
        this.lastKeyCode = 0;
        // Returns how many characters of info fitted in the box, so a caller can pass the
        // remainder to a further call.
        return this.textEnd;
    }

   

    // 显示 3 行的警告信息框
    public int showAlert(String message) {
        // The box spans 7/8 of the width with a 1/16 margin on each side and holds three rows of
        // font height + 9. On a 176 x 208 screen it sits at x = 11, y = 70, with width 154.
        // Returns 0 always.
        this.showDialog(message, this.screenWidth / 16,
            this.screenHeight / 2 - this.screenHeight / 6,
            this.screenWidth * 7 / 8, (this.font.getHeight() + 9) * 3, null);
        return 0;
    }

    // 显示警告信息框 (单行，用于提示信息)
    public int showMessage(String message) {
        // The width is 5/6 of the screen height, not the width, and the box is centred
        // horizontally; its height fits one row. A height of 208 gives width 173, placed at
        // screenWidth / 2 - 86.
        int width = this.screenHeight * 5 / 6;
        this.showDialog(message, this.screenWidth / 2 - width / 2,
            this.screenHeight / 2 - this.screenHeight / 12,
            width, this.font.getHeight() + 15, null);

        return 0;
    }

    // 显示确认信息框
    public boolean showConfirm(String message) {
        // Uses the same blocking scheme as showDialog with a two-row box. The result is true only
        // when the right soft key or FIRE closed the box, and false for the left soft or clear
        // key.
        this.menuState = 0;
        canvas.repaint();
        canvas.serviceRepaints();

        // 设定显示状况
        this.menuState = STATE_CONFIRM_DIALOG;
        this.messageText = message;

        // 设定位置和大小
        this.panelX = this.screenWidth / 16;
        // lineHeight / 6 is only a few pixels (2 for lineHeight 14), so the box starts just above
        // the vertical centre.
        this.panelY = this.screenHeight / 2 - this.lineHeight / 6;

        this.panelWidth = this.screenWidth * 7 / 8;
        this.panelHeight = (this.font.getHeight() + 9) * 2;

        // 设定无图标
        this.overlayIcon = null;

        // 按指定内容绘图
        while (this.menuState == STATE_CONFIRM_DIALOG) {

            canvas.repaint();
            canvas.serviceRepaints();
        }
        this.messageText = null;

        // 修复输入
        this.lastKeyCode = 0;
        return (this.lastAction == KEY_RIGHT_SOFT);
    }

    // 显示菜单
    public int showMenu(String[] options,
                            int x, int y, int width, int height) {
        // 设定内容
        this.menuItems = options;
        // Blocks until handleKey leaves STATE_MENU, then returns the selected index, or -1 when
        // cancelled. noCancel and messageText must be set before the call, because paint and
        // handleKey read them during the loop and both are reset afterwards.
        this.itemCount = this.menuItems.length;
        this.selectedIndex = 0;

        // 设定位置和大小
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        this.panelHeight = height;

        // 按指定内容绘图
        this.menuState = 0;
        canvas.repaint();
        canvas.serviceRepaints();

        this.menuState = STATE_MENU;
        while (this.menuState == STATE_MENU) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        this.menuItems = null;
        this.messageText = null;
        this.noCancel = false;

        // 修复输入
        this.lastKeyCode = 0;
        return this.selectedIndex;
    }

    // 显示带标题图像的竖排菜单
    public int showImageMenu(String[] options, Image title,Image bottom) {
        // Unlike showMenu, there is no blank repaint first and lastKeyCode is not cleared
        // afterwards. selectedIndex starts at 0, which paint draws as the rightmost column.
        this.menuItems = options;
        this.itemCount = this.menuItems.length;
        this.selectedIndex = 0;

        this.bottomImage    = bottom;
        this.titleImage   = title;
       this.menuState  =STATE_IMAGE_MENU;
        while (menuState == STATE_IMAGE_MENU) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        this.bottomImage = null;
        this.titleImage = null;
        this.menuItems = null;
        return this.selectedIndex;
    }
 

    // 显示游戏标题画面
    public void showTitleScreen(Image title,Image bottom) {

        // Blocks in STATE_KEY_WAIT until any nonzero key arrives; paint shows the title image on a
        // white screen with the blinking prompt.
        this.bottomImage    = bottom;
        this.titleImage     = title;

        this.menuState = STATE_KEY_WAIT;
        while (this.menuState == STATE_KEY_WAIT) {
            canvas.repaint();
            canvas.serviceRepaints();
        }

        this.bottomImage = null;
        this.titleImage = null;
    }

    // 显示正在载入信息
    public void showLoading(String info) {
        // 设定显示状况
        this.menuState = STATE_LOADING;
        this.messageText = info;

        // 设定位置和大小
        this.panelX = this.screenWidth / 127;
        this.panelY = this.screenHeight / 2 - this.lineHeight / 2;
        this.panelWidth = this.screenWidth * 5 / 5;
        this.panelHeight = this.lineHeight + 15;
		
		// 设定无图标
        this.overlayIcon = null;
		

        // 按指定内容绘图
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        this.menuState = 0;
        this.messageText = null;
    }

    // 卷轴 
    public int showList(String[] options) {
        // Returns the index of the top visible line at the moment the list was closed.
        this.listItems = options;
        this.selectedIndex = 0;

        this.menuState = STATE_SCROLL_LIST;
        while (this.menuState == STATE_SCROLL_LIST) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
        this.listItems = null;

        // 修复输入
        this.lastKeyCode = 0;

        return this.selectedIndex;
    }

    // OK，为了方便，在此实现地图式坐标与屏幕坐标的转换
    // 将位置信息转变成原始方格式位置
    public int[] decodeCoords(int[] position) {
        // Maps a point back to grid cells with integer division: col = (2y - x + tiltOffset * 24)
        // / 24 and row = (2y + x) / 24. With tiltOffset 0, point (24, 36) gives (72 - 24) / 24 = 2
        // and (72 + 24) / 24 = 4, and gridToScreen maps cell (2, 4) back to (24, 36).
        int[] result = new int[2];
        result[0] = (((position[1] << 1) - position[0]) + (this.tiltOffset * SIZE_UNIT)) / SIZE_UNIT;
        result[1] = (((position[1] << 1) + position[0])) / SIZE_UNIT;
        return result;
    }
    // 将原始的方格式信息转变成位置信息
    public void encodeCoords(int x, int y, int[] buffer) {
        // Uses the same formula as decodeCoords, but writes into the caller's two-element buffer
        // instead of allocating an array.
        buffer[0] = (((y << 1) - x) + (this.tiltOffset * SIZE_UNIT)) / SIZE_UNIT;
        buffer[1] = (((y << 1) + x)) / SIZE_UNIT;
    }
    // 将网格信息转变成屏幕实际位置信息
    public int[] gridToScreen(int[] position) {
        final int SIZE_TWELVE=12;
        final int SIZE_SIX=6;
        int[] result = new int[2];
        // Reverses decodeCoords for whole cells: x = (tiltOffset + row - col) * 12 and y = (col +
        // row - tiltOffset) * 6. Cell (2, 4) with tiltOffset 0 gives (24, 36).
        result[0] = ((this.tiltOffset + position[1] - position[0]) * SIZE_TWELVE);
        result[1] = ((position[0] + position[1] - this.tiltOffset) * SIZE_SIX);
        return result;
    }
    
    //	--------------设置渐变面板

	protected void fillDithered(Graphics g, int x, int y, int w, int h,
			int color, int percent) {
		// The dot spacing is (16 - percent) / 2: percent 14 or more fills solid, and percent 10
		// gives one dot every 3 pixels in each direction. The clip is left set to the box
		// afterwards.
		int sep = (16 - (percent )) / 2;
		g.setColor(color);
		g.setClip(x, y, w, h);

        if (sep<=1) {
            g.fillRect(x, y, w, h);
        } else {
            for (int j = x; j < x+w; j += sep) {
                for (int i = y; i < y+h; i += sep) {
                    g.drawLine(j, i, j, i);
                }
            }
        }
    }


	// 从缓存中依次读取 n 位 (低位在前)
	protected int readBits(byte[] buf, int[] param, int n) {
		int j;
		int bit;
		int ret = 0;

		// param[0] is the byte position and param[1] the bit within that byte. Bits are taken from
		// bit 0 upward, and the i-th bit read becomes bit i of the result. Byte 0x06 read from bit
		// 1 with n = 2 yields 1, 1, which is 3, and leaves the position at bit 3. Past the end of
		// buf the remaining bits read as 0.
		for (int i = 0; i < n; i++) {
			j = param[0];
			if (j >= buf.length) break;
			bit = ((byte) (buf[j] >> param[1])) & 1;
			ret |= bit << i;

			param[1]++;
			if (param[1] >= 8) {
				param[0]++;
				param[1] = 0;
			}
		}

		return ret;
	}
	// LZSS 压缩数据解码
	protected byte[] lzssDecompress(byte[] data) {
		byte[] output = null;
		int index = 0;
		int count = 0;
		final int BYTE_MASK = 255;
		final int WINDOW_LEN=  4095;
		int[] param = new int[2];
        param[0] = 0;
        param[1] = 0;
		// The first two bytes give the output size, little-endian. Each token starts with one flag
		// bit: 0 means an 8-bit literal follows, and 1 means a 4-bit count plus 2 (2 to 17 bytes)
		// and a 12-bit offset follow.
		int datalen = (data[0] & BYTE_MASK) | ((data[1] & BYTE_MASK) << 8);
		int windowLen = WINDOW_LEN;

		int windowOffset = 0;
		int bit = 0;
		int bitCount = 1, offsetCount = 12, reptCount = 4;
		// The output is 32 bytes longer than the stated size, so a final copy may run past
		// datalen; the returned array keeps that extra length.
		output = new byte[datalen + 32];


		// 前两个字节为数据长度，跳过
		param[0] += 2;

		while (index < datalen) {
			// 下一位为 0 表明不是压缩过的数据
			bit = this.readBits(data, param, bitCount);
			if (bit == 0) {
				output[index] = (byte)this.readBits(data, param, 8);
				index++;
				continue; // End of if
			}

			// 下 4 位表示重复次数 (count) 并加上基数
			count = this.readBits(data, param, reptCount);
			count += (1 << 1);

			// 下 12 位为 offset
			windowOffset = this.readBits(data, param, offsetCount);

			// Up to index 4095 the offset is absolute; after that it is relative to a 4095-byte
			// window, so index 5000 with offset 100 reads from 5000 - 4095 + 100 = 1005. A copy
			// that would pass the end of output stops decoding.
			int src = (index <= windowLen) ? windowOffset : (index - windowLen + windowOffset);
			if (index + count > output.length || src + count > output.length) break;
			// System.arraycopy behaves as if it copies through a temporary array, so when source
			// and target overlap, the bytes copied are those present before this copy.
			System.arraycopy(output, src, output, index, count);
			index += count;
		}

		data = null;

		return output;
	}

    // 变换图片并返回新图片: 1 水平翻转, 2 垂直翻转, 3 逆时针旋转 90 度, 4 旋转 180 度, 5 顺时针旋转 90 度
    public Image rotateImage(Image src, int rotate){
        // Works on the ARGB pixel array, and modes 3 and 5 swap width and height. Any mode other
        // than 1 to 5 returns src itself, not a copy; other results are built with alpha kept.
        int w = src.getWidth();
        int h = src.getHeight();
        int []  image = new int[w * h];
        src.getRGB(image, 0, w, 0, 0, w, h);

        if (1 == rotate) {
            // Mode 1 swaps column x with column w - 1 - x in every row; with an odd width the
            // middle column stays in place.
            for (int x=0; x<w>>1; ++x) {
                for (int y=0; y<h; ++y) {
                    int a = y * w + x;
                    int b = y * w + w - x - 1;
                    int temp = image[a];
                    image[a] = image[b];
                    image[b] = temp;
                }
            }
        }
        else if (2 == rotate) {
            // Mode 2 swaps whole rows from top and bottom through a one-row buffer.
            int temp[] = new int[w];
            for (int x=0; x<h>>1; ++x) {
                System.arraycopy(image, x * w, temp, 0, w);

                System.arraycopy(image, (h - x - 1) * w, image, x * w, w);

                System.arraycopy(temp, 0, image, (h - x - 1) * w, w);
            }
        } else if (3 == rotate) {
            int temp[] = new int[image.length];
            for (int x=0; x<h; ++x) {
                for (int y=0; y<w; ++y) {
                    // The pixel at row x, column y moves to row w - 1 - y, column x of an image h
                    // wide, which turns the image counter-clockwise.
                    temp[(w - y - 1) * h + x] = image[x * w + y];
                }
            }
            image = temp;
            int a = w; w = h; h = a;
        }
        else if (4 == rotate) {
            int temp[] = new int[image.length];
            for (int x=0; x<h; ++x) {
                for (int y=0; y<w; ++y) {
                    // Mode 4 reverses the order of the whole array, the same as applying both
                    // flips.
                    temp[(h - 1 - x) * w + w - 1 - y] = image[x * w + y];
                }
            }
            image = temp;
        }
        else if (5 == rotate) {
            int temp[] = new int[image.length];
            for (int x=0; x<h; ++x) {
                for (int y=0; y<w; ++y) {
                    // The pixel at row x, column y moves to row y, column h - 1 - x, which turns
                    // the image clockwise.
                    temp[y * h + h - 1 - x] = image[x * w + y];
                }
            }

            image = temp;
            int a = w; w = h; h = a;
        } else {
            return src;
        }

        return   Image.createRGBImage(image, w, h, true);
    }

    /**
     * Reads one GIF and returns only its first image as an ARGB image sized by the logical screen.
     * Pixels are mapped through the global palette, and frame offsets are skipped; extension
     * blocks before the image are handled in the loop.
     */
    public Image decodeGif(java.io.InputStream is) throws java.io.IOException {
        // 如果没有流，则返回
        if (is == null) return null;

        // 跳过不需要的内容 (GIF89a)
        this.skipFully(is, 6);
        final int GIF_WIDTH=2;
        final int GIF_HEIGHT=2;
        final int BYTE_WIDTH = 1;
        final int BYTE_BITS =8;
        final int PALETTE_BITS = 7;
        final int PALETTE_FLAG = 0x80;

        final int  EXTENSION_MARK = 33;
        final int IMAGE_MARK  = 44;
        // 宽度(2)、高度(2)
        int width    = this.readUnsignedLe(is, GIF_WIDTH);
        int height   = this.readUnsignedLe(is, GIF_HEIGHT);

        // 全局调色板大小
        int palSize = 0;
        // The packed byte's top bit flags a global palette, and its low three bits n give 2^(n+1)
        // entries, so n = 7 gives 256. Without a global palette, pal is empty and any pixel lookup
        // fails.
        byte bitsOfColors = (byte)is.read();
        if ((bitsOfColors & PALETTE_FLAG) != 0) {
            // bit counts
            palSize = 1 << ((bitsOfColors & PALETTE_BITS) + BYTE_WIDTH);
        }

        // 跳过不需要的内容 (背景、长宽比)
        this.skipFully(is, GIF_WIDTH);

        // 生成调色板
        int pal[] = new int[palSize];
        int index = 0;
        for (int i = 0; i < palSize; i++) {
            index = is.read() << 16;
            // green
            index |= is.read()<<  8;
            // blue
            index |= is.read();
            // Each entry is built from red, green and blue bytes and made fully opaque.
            pal[i] = (0xFF << 24)|index;
        }

        int len=0;

        // 读到第一个图像块为止
        while (true) {
            // 区块的起始标识: 图像块 0x2C 或扩展块 0x21
            byte bsection = (byte)is.read();

            // 单个图像块定义
            if (bsection == IMAGE_MARK) {
                short[]   data = null;
                // 跳过不需要的内容 (left、top、width、height)
                this.skipFully(is, 8);

                // Bits 8个位
                byte bitsOfColors2 = (byte)is.read();
                int localPalSize = 0;
                if ((bitsOfColors2 & PALETTE_FLAG) != 0) {
                    // 位数
                    localPalSize = 1 << ((bitsOfColors2 & PALETTE_BITS) + BYTE_WIDTH);
                }

                // 局部调色板 (读取后不使用)
                int[] localPal;
                // The local palette is read only to get past it; pixels still use the global
                // palette.
                if (localPalSize > 0) {
                    localPal = new int[localPalSize];
                    for (int j = 0; j < localPalSize; j++) {
                        // red color
                        len = is.read() << 16;
                        // green
                        len |= is.read() << BYTE_BITS;
                        // blue
                        len |= is.read();
                        localPal[j] = (0xFF << 24)|len;
                    }

                }

                // Decoding uses the screen width and height, not the frame size that the 8 skipped
                // bytes carried.
                data = this.lzwDecode(is,width,height);

                // 构造图片
                if (data == null) return null;

                int[] image = new int[width * height];

                // 转换成 ARGB32
                int count = 0;

                // Row by row, each palette index becomes its ARGB colour. An index outside the
                // palette throws, and loadFramedImage's catch then returns null.
                for (int i = 0, j = 0; j < height; i += width, j++) {
                    for (count = 0; count < width; count++) {
                        image[count + i] = pal[data[count + i]];		  //转换像素值.
                    }
                }


                data=null;
                pal=null;

                return Image.createRGBImage(image, width, height, true);
            } else if (bsection == EXTENSION_MARK) {
                // 扩展块的标识 f9 表明是图形控制扩展
                if (is.read() == 0xF9) {
                    // 跳过不需要的内容
                    this.skipFully(is, BYTE_WIDTH);
                    // 标识
                    bitsOfColors = (byte)is.read();
                    // Bit 0 of the graphic control flags marks a transparent colour. In that case
                    // the 2-byte delay is skipped, the index is read, that palette entry is masked
                    // with a value whose top byte is 0 so its alpha becomes 0, and the terminator
                    // is skipped. Without the flag, the delay, index and terminator (4 bytes) are
                    // skipped.
                    if ((bitsOfColors & BYTE_WIDTH) != 0) {
                        this.skipFully(is, GIF_WIDTH);
                        // 设置透明色
                        pal[is.read()] &= 0x00CB5D2D;
                        // 跳过不需要的内容
                        this.skipFully(is, BYTE_WIDTH);
                    } else {
                        this.skipFully(is, 4);
                    }
                } else {
                    // 略过不需要的扩展块
                    while (((byte)is.read()) != 0) {
                        // 由于最后一个小块的长度为 0
                    }
                }
            }
        }
    }
	// GIF 图像数据的 LZW 解码
	private final short[] lzwDecode(java.io.InputStream is,int width,int height ) throws java.io.IOException {
        // 最小位数限制
        final int BIT_COUNTS_MIN  = 2;
        // The minimum code size must be 2 to 9, or null is returned. Codes below clearCode stand
        // for themselves. clearCode is 1 << codeSize and the end mark follows it, so size 8 gives
        // 256 and 257, with new entries starting at 258 and codes starting at 9 bits.
        final int BIT_COUNTS_LIMIT = 9;

        int codeSize = is.read();
        if (codeSize < 0) return null;
        if ((codeSize < BIT_COUNTS_MIN) || (codeSize > BIT_COUNTS_LIMIT)) return null;

        short clearCode = (short)(1 << codeSize);
        short endMark   = (short)(clearCode + 1);
        short[] image = new short[width * height];
        short[][] table = new short[0x1000][]; // 字符表
        for (short i = 0; i < endMark; i++) {
            table[i] = new short[1];
            table[i][0] = i;
        }

        int nextCode = endMark + 1;
        // prev is the code whose string is written next and code is the one after it, so output
        // lags one code behind reading. Each step adds prev's string plus the first symbol of
        // code, or of prev when code is not yet in the table.
        short prev = 0;
        short code = 0;
        int outPos = 0;
        int codeBits = codeSize + 1;
        // 前一个数据块遗留下的位
        short[] buf = null;
        boolean first = true;
        int nbytes;

        while ((nbytes = is.read()) > 0) {
            // Each sub-block is a length byte followed by that many bytes; a zero length or end of
            // stream ends the loop.
            int ebLen = (buf == null) ? 0 : buf.length;

            // 读取数据
            byte[] bytes = new byte[nbytes];
            this.readFully(is, bytes, 0, nbytes);

            // 展开成每个元素一位，倒序存放，之前遗留的位接在后面
            short[] bits = new short[nbytes * 8 + ebLen];
            for (int i = 0; i < nbytes; i++) {
                short tmp = (short)(bytes[i] & 0xFF);
                for (int j = 0; j < 8; j++) {
                    // Bits are stored reversed: bit j of byte i goes to index (nbytes - 1 - i) * 8
                    // + 7 - j, so stream order runs from the highest index down. Leftover bits
                    // from the previous block are placed above the new ones, so they are read
                    // first. Each code is read at pos, with bits[pos] as its most significant bit.
                    bits[(nbytes - 1 - i) * 8 + 7 - j] = (short)((tmp & (1 << j)) == 0 ? 0 : 1);
                }
            }
            for (int k = 0; k < ebLen; k++) {
                bits[nbytes * 8 + k] = buf[k];
            }
            buf = null;

            int size = nbytes * 8 + ebLen;
            int pos;
            if (first) {
                // 首个数据块: 先读出前两个编码
                int start = size - codeBits * 2;
                first = false;
                short value = 0;
                for (int i = 0; i < codeBits; i++) {
                    value |= (short)(bits[start + i] << (codeBits - 1 - i));
                }
                int next = start - codeBits;
                prev = value;
                code = 0;
                for (int i = 0; i < codeBits; i++) {
                    code |= (short)(bits[next + i] << (codeBits - 1 - i));
                }
                pos = next - codeBits;
            } else {
                pos = size - codeBits;
            }

            for (; pos >= 0; pos -= codeBits) {
                if (code < nextCode) {
                    if (code == clearCode) {
                        // 清除码: 重置字符表与位数
                        System.arraycopy(table[prev], 0, image, outPos, table[prev].length);
                        outPos += table[prev].length;
                        // After a clear code the width drops back to codeSize + 1. The next code
                        // keeps the same lowest bit, so its start moves up by the number of
                        // dropped bits. prev and code are then reloaded, and the common step below
                        // runs on them.
                        int start = pos + (codeBits - codeSize - 1);
                        nextCode = endMark + 1;
                        codeBits = codeSize + 1;
                        short value = 0;
                        for (int i = 0; i < codeBits; i++) {
                            value |= (short)(bits[start + i] << (codeBits - 1 - i));
                        }
                        int next = start - codeBits;
                        if (value > nextCode) return image;
                        prev = value;
                        code = 0;
                        for (int i = 0; i < codeBits; i++) {
                            code |= (short)(bits[next + i] << (codeBits - 1 - i));
                        }
                        pos = next - codeBits;
                    } else if (code == endMark) {
                        // 终结码
                        System.arraycopy(table[prev], 0, image, outPos, table[prev].length);
                        outPos += table[prev].length;
                        return image;
                    }

                    // 编码存在于表中
                    System.arraycopy(table[prev], 0, image, outPos, table[prev].length);
                    outPos += table[prev].length;
                    // 字符表满 (4096 项) 后不再加入新项
                    if (nextCode < 0x1000) {
                        table[nextCode] = new short[table[prev].length + 1];
                        System.arraycopy(table[prev], 0, table[nextCode], 0, table[prev].length);
                        table[nextCode][table[prev].length] = table[code][0];
                        nextCode++;
                    }
                    // 扩展位数 (最多 12 位)
                    if (nextCode >= (1 << codeBits) && codeBits < 12) {
                        codeBits++;
                        pos--;
                    }
                    prev = code;
                } else {
                    // 编码不存在于表中
                    System.arraycopy(table[prev], 0, image, outPos, table[prev].length);
                    outPos += table[prev].length;
                    // 字符表满 (4096 项) 后不再加入新项
                    if (nextCode < 0x1000) {
                        table[nextCode] = new short[table[prev].length + 1];
                        System.arraycopy(table[prev], 0, table[nextCode], 0, table[prev].length);
                        // For a code not yet in the table, the new entry is prev's string plus
                        // prev's own first symbol; this is the LZW case where the code refers to
                        // the entry being built.
                        table[nextCode][table[prev].length] = table[prev][0];
                        nextCode++;
                    }
                    // 扩展位数 (最多 12 位)
                    if (nextCode >= (1 << codeBits) && codeBits < 12) {
                        codeBits++;
                        pos--;
                    }
                    prev = code;
                }

                code = 0;
                for (int i = 0; i < codeBits; i++) {
                    code |= (short)(bits[pos + i] << (codeBits - 1 - i));
                }

                // 本块剩余的位留给下一个块
                if (pos < codeBits) {
                    buf = new short[pos];
                    System.arraycopy(bits, 0, buf, 0, pos);
                }
            }
        }
        // The sub-blocks ran out without an end code, so the pending prev string is written last.
        System.arraycopy(table[prev], 0, image, outPos, table[prev].length);          //输出最后一项的字节到图像.
        outPos += table[prev].length;

        return image;
    }

    //	----------------播放游戏声音
	
	public void playMidi(int bank) {
		java.io.InputStream is = null;
		try {
			// ignore is true when no player exists yet. In that case the old player is not stopped
			// and, for bank 0, no wait message is shown.
			boolean  ignore = midiPlayer== null;
			// 打开 midi 数据流
			is =this.openStream(RES_MIDI,bank);
			this.readIntLe(is, 2);
			if (!ignore){
				this.stopMidi();
			}
			// The player is created before the "please wait" message and the one-second sleep,
			// which happen for any bank other than 0 or when a player was replaced. A loop count
			// of -1 repeats forever, and level 100 is the top of VolumeControl's 0-100 range.
			midiPlayer =Manager.createPlayer(is, "audio/midi");
			if ((bank!=0) ||(!ignore)){
				showLoading("请稍等...");
				this.sleepMillis(1000);
			}
			midiPlayer.realize();
			midiPlayer.setLoopCount(-1);
			final int LEVEL=100;
			VolumeControl vc =(VolumeControl)midiPlayer.getControl("VolumeControl");
				vc.setLevel(LEVEL);
			midiPlayer.start();
			is.close();
		} catch (Exception e) {
			// A failure, such as a missing section or unsupported MIDI data, is printed and the
			// stream is closed; midiPlayer keeps whatever value it had reached at that point.
			System.out.println("Sound :" + e.toString());
			try {
				is.close();
			} catch (Exception ex) {}
		}
	}

   public void setResourceBank(int rb){
   resourceBank=rb;
   }

    // 停止后将全部资源释放
    public void stopMidi() {

        // Stops and closes the player, then sets it to null so that playMidi treats its next call
        // as the first. An exception skips the remaining steps, including the null assignment, but
        // garbage collection is still requested.
        if (this.midiPlayer != null) {
            try {
                this.midiPlayer.stop();
                this.midiPlayer.close();
                this.midiPlayer = null;
            } catch (Exception e) {}

            System.gc(); // Garbage Collection
        }
    }
}
