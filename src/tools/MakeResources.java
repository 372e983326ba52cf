/*
 * Generates placeholder resource files for the game. buildSets fills the 49 animation sets, and
 * each el, none and group call along the way registers a one-colour image, its slice and any layer
 * group, so those lists are complete only after buildSets returns. write then encodes every image
 * as a PNG record in resimg.png and writes the texts, slice table, groups and sets into one block.
 * It puts a header and the section offset tables in front of that block as res.png, shifting set
 * offsets so they count from the file's start. The silent MIDI and WAV files are written last.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the packed resources that GameCanvas reads: /res.png (section tables, texts, slice and
 * group tables, animation sets 0..48), /resimg.png (the image records of section 3), and the
 * silent sounds /0.mid and /0.wav../5.wav. All art is a placeholder: every image is a plain
 * one-colour rectangle, sized and placed where the code draws that thing.
 *
 * Run from the project's root: java src/tools/MakeResources.java src/main/resources
 */
public class MakeResources
{
    /**
     * Entries are written with writeUTF in index order, so an entry's place is its index; entries
     * 6 and 7 are empty. writeUTF takes at most 65535 encoded bytes per entry, and each Chinese
     * character here takes three. Entries 9, 11 and 15 have one line per screen id 0 to 17,
     * matching the eighteen screen sets, and entry 17 has twelve names for the twelve rating sets.
     */
    static final String[] TEXTS = {
        // 0 main menu
        "开始\n继续\n帮助\n设置\n退出",
        // 1 abandon a mini-game
        "要放弃这次游戏吗?",
        // 2 credits
        "制作\njdev\n程序\njdev\n美术\n(暂缺)\n感谢游玩",
        // 3 help entry 2
        "按键说明:方向键移动,确认键或#键选择,*键或右软键返回。游戏中按左软键可以放弃本次游戏。",
        // 4 shell messages
        "倒计时 %0\n按任意键继续\n无\n没有存档\n无\n无\n要开启声音吗?\n档案已重置\n存档失败\n要重置档案吗?",
        // 5 soft keys
        "确定\n取消\n返回\n关闭\n是\n否",
        "",
        "",
        // 8 name form
        "请输入名字",
        // 9 intros, one per screen id
        "计算:二十道加减乘除,看看你算得多快。\n"
            + "猜数:猜出一个零到九百九十九之间的数。\n"
            + "运算符:给每道算式选出正确的运算符。\n"
            + "读钟:看钟面说出时间,一共二十次。\n"
            + "找零:用纸币和硬币凑出要找的零钱。\n"
            + "数字雨:在数字落出之前把它打出来。\n"
            + "方块:把落下的方块排满一行来消除。\n"
            + "泡泡:发射泡泡,三个同色就会消除。\n"
            + "弹珠:把弹珠射进移动的弹珠串里。\n"
            + "找对:在格子里找出两个相同的图案。\n"
            + "记忆:记住图案,再把盖住的格子填回。\n"
            + "听音:听一串声音,再按同样的顺序弹出。\n"
            + "箭头:和对手比赛,把中间的方块推出去。\n"
            + "攀爬:和对手比赛,谁先爬到顶上。\n"
            + "蓄力:蓄力出手,分数越接近目标越好。\n"
            + "接方块:移动接板,接住落下的方块。\n"
            + "弹球:移动挡板,不让球落到底部。\n"
            + "按数字:按下每个按钮下方显示的数字。",
        // 10 story
        "每天花几分钟动动脑,让大脑保持年轻。这里有十八个小游戏,练习计算、记忆、反应和推理。先做一次小测试,得出你的大脑年龄,取得好成绩还能解锁新的游戏。",
        // 11 instructions, one per screen id
        "用数字键输入每道题的结果,#键或确认键提交,*键清除。共二十题,错一题加四秒。\n"
            + "用数字键输入一个数,#键或确认键提交,*键清除。按提示太大或太小继续猜。\n"
            + "按7选加号,8选减号,*选乘号,0选除号,#键或确认键提交。共二十题,错一题加四秒。\n"
            + "用数字键输入时和分,左右键切换,#键或确认键提交,*键清除。共二十题,错一题加五秒。\n"
            + "方向键选择面额,4减少,6增加,*键清零,#键或确认键提交。共十题,错一题加二十秒。\n"
            + "数字落下时用数字键把它打出来,*键清除。每漏掉一个加四秒。\n"
            + "左右键移动方块,上键或5旋转,下键加速落下。排满一行得一分,方块进不来时游戏结束。\n"
            + "左右键瞄准,5键发射。三个以上同色泡泡相连就消除,泡泡落到底线时游戏结束。\n"
            + "左右键转动方向,上下键掉头,5键发射。三个以上同色弹珠相连就消除,弹珠串到达终点时游戏结束。\n"
            + "方向键移动,5键选中,6键重选,#键或确认键提交两格相同的图案。共十关,错一次加十秒。\n"
            + "先记住图案。然后方向键选盖住的格子,5键选中,左右键选图案,5键放入,6键重来,#键提交。\n"
            + "先听声音的顺序,然后左右键选按钮,5键按下,按同样的顺序重复。错一关加二十二秒。\n"
            + "按5键让你的箭头横向转弯,把方块推出去占格子。先占到中间格子的一方获胜。\n"
            + "按5键加速攀爬,撞到障碍会停顿,减速区会变慢。先到顶的一方赢一局,先赢三局获胜。\n"
            + "按住5键蓄力,按其他键出手。分数越接近目标越好,超过目标就爆了。先赢三局获胜。\n"
            + "左右键移动接板,接住落下的方块。有方块落到底部时游戏结束。\n"
            + "左右键移动挡板,把球弹回去。有球落到底部时游戏结束。\n"
            + "左右键选择按钮,按下按钮下方显示的数字。按错或超时游戏结束。",
        // 12 result template
        "用时%0秒\n错误%1次,每次罚%5秒\n罚时%2秒\n合计%3秒\n评价:%4",
        // 13 GuessScreen result
        "用时%0秒\n评价:%1",
        // 14 GuessScreen lines
        "请输入零到九百九十九之间的数\n太大了\n太小了\n猜对了!",
        // 15 tile names
        "计算\n猜数\n运算符\n读钟\n找零\n数字雨\n方块\n泡泡\n弹珠\n找对\n记忆\n听音\n箭头\n攀爬\n蓄力\n接方块\n弹球\n按数字",
        // 16 clock units
        "时\n分",
        // 17 rating names, worst to best
        "很差\n较差\n一般\n尚可\n中等\n良好\n不错\n很好\n优秀\n出色\n卓越\n天才",
        // 18 first-run intro
        "欢迎来到脑力训练!\n先做一次小测试,再填写你的资料,就能得出你的大脑年龄。\n按确认键继续。",
        // 19 help entry 1
        "测试:第一次开始时先做一次小测试,完成后填写名字、生日和头像,得出你的大脑年龄。",
        // 20 help entry 3
        "解锁:在游戏中取得好成绩就能解锁新游戏。解锁的游戏出现在方块格里,按5键可以翻看方块背面。"
    };

    // image records: {width, height, colour}
    List<int[]> images = new ArrayList<int[]>();
    /**
     * Images are keyed by width, height and colour, so equal rectangles share one image id and one
     * slice.
     */
    Map<String, Integer> imageIds = new HashMap<String, Integer>();
    // slice table: two ints per slice, one slice per image, and slice 0 is empty
    List<Integer> slices = new ArrayList<Integer>();
    /**
     * Each entry is a list of layer elements; group refers to it by 0x80000000 | index, which
     * makes the reference a negative int.
     */
    List<int[]> groups = new ArrayList<int[]>();
    /**
     * Holds sets 0 to 48; buildSets fills every index, and write relies on that when it calls
     * imagesOf on each set.
     */
    int[][] sets = new int[49][];

    /** One placeholder image per size and colour, drawn whole by one slice. */
    int image(int w, int h, int rgb)
    {
        String key = w + "x" + h + ":" + rgb;
        Integer id = imageIds.get(key);
        if (id == null)
        {
            // Ids count up from 0 in first-use order, which is the order write encodes the images
            // in.
            id = images.size();
            images.add(new int[] {w, h, rgb});
            imageIds.put(key, id);
            // Each slice takes two ints: the first holds the image id in the top 8 bits above two
            // 12-bit fields of 2048, and the second holds width and height in 12 bits each. The
            // first image, 150 by 90, gives 0x00800800 and 0x9605A.
            slices.add(id << 24 | 2048 << 12 | 2048);
            slices.add(w << 12 | h);
        }
        return id;
    }

    /** A frame element: the slice of that image, centred dx, dy from the drawing point. */
    int el(int w, int h, int rgb, int dx, int dy)
    {
        // Image id i becomes slice i + 1 because write puts the empty slice 0 in front of the
        // table.
        int slice = image(w, h, rgb) + 1;
        // The slice sits at bit 20 and up, with 10 bits each for dx and dy below it, biased by 512
        // so that -512 to 511 fit. The first call, slice 1 at 0, -20, gives 0x1801EC. Slices must
        // stay below 2048 so that bit 31, the group flag, stays clear.
        return slice << 20 | (dx + 512) << 10 | (dy + 512);
    }

    int el(int w, int h, int rgb)
    {
        return el(w, h, rgb, 0, 0);
    }

    /** A layer that draws nothing. */
    int none()
    {
        // This is slice 0 with both offsets at zero; imagesOf skips slice 0, so the layer adds no
        // image.
        return 512 << 10 | 512;
    }

    int group(int... layers)
    {
        // A varargs call passed an array stores that same array, so group(tiles) keeps the
        // caller's int[].
        groups.add(layers);
        return 0x80000000 | (groups.size() - 1);
    }

    static int colour(int i)
    {
        int[] palette = {0xE03030, 0x30A030, 0x3050E0, 0xE0C020, 0xA040C0, 0x20B0B0, 0xF08020, 0x808080,
                         0x602010, 0x90E060, 0x70A0F0, 0xF0A0C0, 0x404040, 0xC0C0F0, 0x206040, 0xB08060,
                         0x800040, 0x004080};
        // Indices wrap every 18 colours, so colour(18) equals colour(0).
        return palette[i % palette.length];
    }

    /** count frames, each a w by h rectangle of its own colour. */
    int[] frames(int count, int w, int h, int dy)
    {
        int[] f = new int[count];
        for (int i = 0; i < count; i++)
            f[i] = el(w, h, colour(i), 0, dy);
        return f;
    }

    /** Digit glyphs 0..9 and '-', '/', '+' for the given pitch. */
    int[] digits(int pitch, int height)
    {
        int[] f = new int[13];
        for (int i = 0; i < 13; i++)
            f[i] = el(pitch - 1, height, 0x202020 + 0x0C0C0C * i);
        return f;
    }

    void buildSets()
    {
        sets[0] = new int[] {el(150, 90, 0xF0D0E0, 0, -20)};
        sets[1] = new int[] {el(120, 60, 0xD0E0F0, 0, -40)};
        // uiSprites: 0..15 colour symbols (1 and 2 are groups: arrows and markers), 17, 18 soft-key
        // markers, 19, 20 right and wrong, 21..32 rating badges; avatars use 0..9
        int[] ui = new int[33];
        // Every index is filled first, and entries 1 and 2 are then replaced by groups.
        for (int i = 0; i < 16; i++)
            ui[i] = el(14, 14, colour(i));
        int c1 = colour(1), c2 = colour(2);
        // The four layers are equal ints, because el returns the same element for the same
        // rectangle and offset.
        ui[1] = group(el(14, 14, c1), el(14, 14, c1), el(14, 14, c1), el(14, 14, c1));
        ui[2] = group(el(14, 14, c2), el(14, 14, c2));
        ui[16] = none();
        ui[17] = el(12, 8, 0x40C040);
        ui[18] = el(12, 8, 0xC04040);
        ui[19] = el(40, 40, 0x20C020);
        ui[20] = el(40, 40, 0xE02020);
        // Twelve badges in colours 3 to 14 give one per rating name in TEXTS entry 17.
        for (int i = 0; i < 12; i++)
            ui[21 + i] = el(24, 24, colour(i + 3));
        sets[2] = ui;
        sets[3] = new int[] {el(100, 40, 0xF0F0C0, 0, 20)};
        int[] prompt = frames(5, 40, 40, 0);
        sets[4] = prompt;
        sets[5] = new int[] {el(48, 48, 0xE0A060, 0, 70), el(48, 48, 0x60A0E0, 0, 70)};
        sets[6] = frames(4, 12, 12, 40);
        sets[7] = new int[] {el(140, 30, 0xF0B0C0, 0, -30), el(140, 30, 0xF0B0C0, 0, 30)};
        sets[8] = frames(3, 40, 40, 0);
        // main menu: a bar on the chosen entry of five
        int[] menu = new int[5];
        for (int i = 0; i < 5; i++)
            menu[i] = el(120, 20, 0xF0B0C0, 0, -40 + 24 * i);
        sets[9] = menu;
        // 10 + id: frame 0 the title on the header band, then what each screen draws
        for (int id = 0; id < 18; id++)
            sets[10 + id] = screenSet(id, el(100, 16, colour(id), 0, -84));
        sets[28] = digits(9, 11);
        sets[29] = digits(20, 24);
        sets[30] = digits(8, 10);
        // profile entry: frame 0 the form, 1 blink, 2..6 the field being edited
        int[] profile = new int[7];
        profile[0] = el(150, 120, 0xF8E8F0);
        profile[1] = none();
        int[][] fieldAt = {{-7, -38}, {-10, 14}, {27, 14}, {57, 14}, {9, 48}};
        for (int i = 0; i < 5; i++)
            profile[2 + i] = el(30, 3, 0xE03030, fieldAt[i][0], fieldAt[i][1]);
        sets[31] = profile;
        // result animations, one per rating
        for (int r = 0; r < 12; r++)
            sets[32 + r] = new int[] {el(40, 16, colour(r + 3)), el(36, 14, colour(r + 3))};
        // tile grid: frame 0 the header, frame 1 the 18 tiles (layer 18 empty), layer 19 the cursor
        int[] tiles = new int[20];
        for (int i = 0; i < 18; i++)
            tiles[i] = el(28, 28, colour(i), 14, 14);
        tiles[18] = none();
        tiles[19] = el(8, 8, 0xE02020, 0, 0);
        sets[44] = new int[] {el(120, 16, 0xF0B0C0, 0, -92), group(tiles)};
        int[] options = new int[8];
        for (int i = 0; i < 8; i++)
            options[i] = el(120, 20, i < 4 ? 0xF0B0C0 : 0xC0B0F0, 0, -30 + 24 * (i % 4));
        sets[45] = options;
        sets[46] = digits(12, 15);
        int[] help = new int[5];
        for (int i = 0; i < 5; i++)
            help[i] = el(120, 20, 0xF0B0C0, 0, -40 + 24 * i);
        sets[47] = help;
        // the skin outside the view {32, 56, 176, 208}: frame 23 left and right, 24 bottom and top;
        // the top 24 px stay open for the name, age and avatar that the main menu draws there
        int[] skin = new int[25];
        for (int i = 0; i < 23; i++)
            skin[i] = none();
        // The two 32 by 208 strips are centred 16 on either side of the drawing point, so one
        // spans x 0 to 32 and the other x -32 to 0, both over y 0 to 208.
        skin[23] = group(el(32, 208, 0x737173, 16, 104), el(32, 208, 0x737173, -16, 104));
        // The top bar is centred 28 above and spans y -56 to 0; the bottom bar is centred 40 below
        // and spans y 24 to 56.
        skin[24] = group(el(240, 56, 0x737173, 0, -28), el(240, 32, 0x737173, 0, 40));
        sets[48] = skin;
    }

    int[] screenSet(int id, int title)
    {
        // The screen's colour is used only by the groups of cases 6, 7 and 8.
        int c = colour(id);
        switch (id)
        {
        case 0:
        case 2:
            // 1..4 the operators, 5 '=', 6 right, 7 wrong
            return new int[] {title, el(14, 14, 0x3050E0), el(14, 14, 0x30A030), el(14, 14, 0xE0C020),
                              el(14, 14, 0xA040C0), el(14, 6, 0x404040), el(16, 16, 0x20C020), el(16, 16, 0xE02020)};
        case 1:
            return new int[] {title, el(60, 24, 0xE0E0E0), el(10, 36, 0xC0A080), el(10, 36, 0xA08060)};
        case 3:
        {
            // 1 the dial, 2..13 the minute (0, 5 .. 55), 14..25 and 26..37 the hour (12, 1 .. 11)
            int[] f = new int[38];
            f[0] = title;
            f[1] = el(110, 110, 0xF0F0F0);
            for (int i = 0; i < 12; i++)
            {
                double a = Math.toRadians(30 * i);
                // Minute marks sit on a radius of 45, 30 degrees apart, starting at dx 0, dy -45
                // for i = 0; i = 3 gives dx 45, dy 0.
                f[2 + i] = el(6, 6, 0xE02020, (int)Math.round(45 * Math.sin(a)), (int)Math.round(-45 * Math.cos(a)));
                a = Math.toRadians(30 * ((i + 1) % 12));
                int hour = el(9, 9, 0x202020, (int)Math.round(28 * Math.sin(a)), (int)Math.round(-28 * Math.cos(a)));
                f[14 + (i + 11) % 12] = hour;
                f[26 + (i + 11) % 12] = hour;
            }
            return f;
        }
        case 4:
        {
            // 1 the cursor under each of the six digits, 2 the price tag, 3 notes, 4 coins
            int[][] at = {{-36, -60}, {-36, -39}, {-36, -19}, {9, -57}, {48, -57}, {74, -57}};
            int[] cursor = new int[7];
            cursor[0] = none();
            for (int i = 0; i < 6; i++)
                cursor[i + 1] = el(8, 3, 0xE02020, at[i][0], at[i][1] + 20);
            int[] notes = new int[4];
            for (int i = 0; i < 4; i++)
                notes[i] = el(30, 14, 0x30A030, -20 + 4 * i, -20 + 4 * i);
            int[] coins = new int[10];
            for (int i = 0; i < 10; i++)
                coins[i] = el(8, 8, 0xE0C020, 10 + (i % 5) * 9, -8 + (i / 5) * 9);
            return new int[] {title, group(cursor), el(50, 16, 0xF0E0A0), group(notes), group(coins)};
        }
        case 5:
            return new int[] {title, el(20, 8, 0x808080), el(16, 16, 0x20C020)};
        case 6:
            return new int[] {title, group(el(20, 8, c), el(30, 8, 0x808080), el(30, 8, 0x808080), el(20, 8, c))};
        case 7:
            return new int[] {title, group(el(20, 10, 0x404040), el(4, 4, 0xE02020)),
                              group(el(30, 8, 0x808080), el(30, 8, 0x808080), el(20, 8, c))};
        case 8:
            return new int[] {title, el(160, 140, 0xF0F0E0, 0, -10), group(none()),
                              group(el(14, 14, c), el(14, 14, c), el(14, 14, c)),
                              group(el(14, 14, 0xFFFFFF), el(12, 12, 0xE0E0E0), el(10, 10, 0xC0C0C0),
                                    el(8, 8, 0xA0A0A0), el(6, 6, 0x808080))};
        case 9:
        case 10:
        case 11:
            return new int[] {title, el(6, 6, 0xE02020), el(19, 19, 0x909090)};
        case 12:
            return new int[] {title, group(el(19, 17, 0x808080), el(19, 17, 0xA0A0A0), el(19, 17, 0xC0C0C0)),
                              el(26, 28, 0x6070A0), el(20, 20, 0xE0C020), el(20, 20, 0xE03030)};
        case 13:
        {
            // 2..10 side 0, 11..19 side 1, 21..24 the obstacle (hit 22..24), 25 the slow zone;
            // side 1 pieces are 6 frames higher
            int[] f = new int[32];
            f[0] = title;
            f[1] = group(el(14, 17, 0x808080), el(14, 17, 0xA0A0A0), el(14, 17, 0xC0C0C0));
            for (int i = 2; i <= 19; i++)
                f[i] = el(14, 14, i < 11 ? 0xF771A5 : 0x6A99FD, 0, -7);
            f[20] = none();
            for (int side = 0; side < 2; side++)
            {
                // Adding 6 * side moves side 1's obstacle to frames 27 to 30 and its slow zone to
                // frame 31.
                f[21 + 6 * side] = el(20, 8, 0x404040, 0, -4);
                for (int i = 22; i <= 24; i++)
                    f[i + 6 * side] = el(20 - 4 * (i - 21), 6, 0x808080, 0, -4);
                f[25 + 6 * side] = el(20, 38, 0xC0E0C0, 0, -19);
            }
            return f;
        }
        case 14:
            return new int[] {title, group(el(14, 14, 0xFFEA00), el(14, 14, 0xFC3131)),
                              el(20, 3, 0x30A030), el(20, 3, 0xE0C020), el(20, 3, 0xE03030),
                              el(20, 3, 0x30A030), el(20, 3, 0xE0C020), el(20, 3, 0xE03030),
                              group(el(14, 4, 0x202020)),
                              group(el(16, 17, 0x808080), el(16, 17, 0xA0A0A0), el(16, 17, 0xC0C0C0))};
        case 15:
            return new int[] {title, el(30, 10, 0x808080), el(28, 16, 0x3050E0)};
        case 16:
            return new int[] {title, el(40, 12, 0x3050E0, 0, 6), group(el(19, 19, 0xE0C020), el(11, 11, 0xE0C020))};
        default:
            return new int[] {title, el(30, 30, 0x6070A0), el(36, 36, 0xE0C020), el(12, 12, 0x20C020),
                              el(12, 12, 0xE02020)};
        }
    }

    /** The image ids a set's frames use, once each. */
    short[] imagesOf(int[] frames)
    {
        List<Short> ids = new ArrayList<Short>();
        for (int f : frames)
        {
            // A negative frame is a group reference, and its low 31 bits index groups.
            int[] layers = f < 0 ? groups.get(f & 0x7fffffff) : new int[] {f};
            for (int e : layers)
            {
                // This takes the 11 slice bits above the offsets; slice 0, the none() layer, maps
                // to no image.
                int slice = e >> 20 & 0x7ff;
                short id = (short)(slice - 1);
                if (slice > 0 && !ids.contains(id))
                    ids.add(id);
            }
        }
        short[] out = new short[ids.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = ids.get(i);
        return out;
    }

    void write(File dir) throws IOException
    {
        // buildSets must run first, because it is what fills images, slices, groups and sets.
        buildSets();
        // the image file: a short length and the PNG bytes per record, in index order
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        DataOutputStream img = new DataOutputStream(imgBytes);
        int[] imageOffsets = new int[images.size()];
        for (int i = 0; i < images.size(); i++)
        {
            int[] spec = images.get(i);
            BufferedImage bi = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < spec[1]; y++)
                for (int x = 0; x < spec[0]; x++)
                    bi.setRGB(x, y, spec[2]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", png);
            // size() taken before the record is its offset in resimg.png, counted from byte 0, so
            // these offsets need no shift.
            imageOffsets[i] = img.size();
            // The PNG length is written in 16 bits, so a record must stay under 65536 bytes.
            img.writeShort(png.size());
            img.write(png.toByteArray());
        }
        // slice 0 is the empty slice every none() layer uses
        slices.add(0, 0);
        slices.add(1, 0);

        // what follows the section tables; set offsets are relative to its start until shifted
        ByteArrayOutputStream restBytes = new ByteArrayOutputStream();
        DataOutputStream rest = new DataOutputStream(restBytes);
        rest.writeUTF("jdev");
        rest.writeShort(TEXTS.length);
        for (String t : TEXTS)
            rest.writeUTF(t);
        rest.writeShort(0);
        // The count is of slices, at two ints each.
        rest.writeShort(slices.size() / 2);
        for (int s : slices)
            rest.writeInt(s);
        rest.writeShort(groups.size());
        for (int[] g : groups)
            writeInts(rest, g);
        rest.writeByte(0);
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; i++)
        {
            setOffsets[i] = rest.size();
            short[] ids = imagesOf(sets[i]);
            // Each set starts with the distinct image ids its frames use, followed by the frames.
            rest.writeShort(ids.length);
            for (short id : ids)
                rest.writeShort(id);
            writeInts(rest, sets[i]);
        }

        // sections 0..5; 3 the image records, 4 the animation sets, the others empty
        int tables = 6 * 2 + 4 * (imageOffsets.length + setOffsets.length);
        for (int i = 0; i < setOffsets.length; i++)
            setOffsets[i] += 4 + tables;
        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resBytes);
        int length = 4 + tables + rest.size();
        // The top byte is 6, for the six sections; the low 24 bits hold the whole file length,
        // which must stay below 2^24.
        res.writeInt(6 << 24 | length);
        int[][] sections = {null, null, null, imageOffsets, setOffsets, null};
        for (int[] s : sections)
            writeInts(res, s == null ? new int[0] : s);
        res.write(restBytes.toByteArray());

        save(new File(dir, "res.png"), resBytes.toByteArray());
        save(new File(dir, "resimg.png"), imgBytes.toByteArray());
        save(new File(dir, "0.mid"), silentMidi());
        for (int i = 0; i <= 5; i++)
            save(new File(dir, i + ".wav"), silentWav());
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        // Values are written big-endian, as DataOutputStream writes them; the count is a short, so
        // an array must stay below 65536 entries.
        out.writeShort(values.length);
        for (int v : values)
            out.writeInt(v);
    }

    /** A type 0 MIDI file whose one track holds only its end. */
    static byte[] silentMidi()
    {
        // The header chunk gives format 0, one track and 96 ticks per quarter note. The track's 4
        // bytes are a zero delta and the FF 2F 00 end-of-track event.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                           'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0};
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence. */
    static byte[] silentWav() throws IOException
    {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream is big-endian and WAV fields are little-endian, hence reverseBytes. The
        // size 36 + samples counts "WAVE", the 24-byte fmt chunk and the 8-byte data header, plus
        // the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format, then one channel.
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate because each frame is one 8-bit byte, as block
        // align 1 states.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            out.writeByte(128);
        return bytes.toByteArray();
    }

    static void save(File f, byte[] data) throws IOException
    {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        // With no argument, the default resources folder is taken relative to the working
        // directory.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // mkdirs creates missing parent folders too, and leaves an existing folder as it is.
        dir.mkdirs();
        new MakeResources().write(dir);
    }
}
