/*
 * Holds the game's fixed texts and a small system font as interface constants, so implementing
 * classes can read them without qualification. Most arrays are literals. playerPaths,
 * tutorialLines and mottoTexts are built by static methods of the nested Init class. Those methods
 * run while the interface initializes, in field declaration order.
 */
import javax.microedition.lcdui.Font;

public interface GameStrings {

	/**
	 * This field must stay above playerPaths, whose initializer reads it.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Six entries in the same order as playerPalettePaths, which add a P suffix to the same names.
	 * countryNames also has six entries in this order.
	 */
	String[] playerPaths = Init.initPlayerPaths();

	String[] playerPalettePaths = {
		"/Player_00P", "/Player_01P", "/Player_02P", "/Player_03P", "/Player_04P", "/Player_05P"
	};

	/**
	 * Two lines: the clear message, then the soft key hint for returning to the main menu.
	 */
	String[] clearMessages = {
		"恭喜您已通关!", "按左软键返回主菜单"
	};

	String[] countryNames = {
		"中国", "日本", "韩国", "泰国", "英国", "巴西"
	};

	/**
	 * Four pause options: resume, settings, help and return to menu.
	 */
	String[] pauseMenuItems = { "返回游戏", "游戏设置", "游戏帮助", "返回菜单" };

	/**
	 * Five short lines per style, in the same order as countryNames, so style i starts at index
	 * 5*i. For example, the fourth style, 泰拳, starts at index 15.
	 */
	String[] aboutTexts = {
		"截拳道：以", "无法为有法", "，以无限为", "有限。实力", "综合。",
		"空手道：讲", "究一击必杀，", "刚柔并济，", "手脚并用。", "对手硬直高。",
		"跆拳道：以", "腿为主，方", "法简捷，刚", "直相向。对", "空能力强。",
		"泰拳：利用", "手肘、膝盖", "等部攻击，", "杀伤力大。", "攻击速度快。",
		"拳击：爆发", "力强大，被称", "作是“艺术", "化的搏斗”。", "攻击力高。",
		"卡迫威拉：", "源自一种舞", "蹈。连技变", "化多，蓄气", "快。"
	};

	String[] difficultyNames = { "简单", "普通", "困难" };
	/**
	 * The third option is the word 无限, not a numeral, so only the first two entries parse as
	 * integers.
	 */
	String[] timeLimitOptions = { "60", "99", "无限" };

	String[] tutorialLines = Init.initTutorialText();

	String[][] mottoTexts = Init.initMottoText();

	/**
	 * Pages are indexed from 0. Page 0 holds a single empty string. Pages 1 to 5 hold seven to
	 * nine lines each.
	 */
	String[][] helpTexts = {
		{""},//0
		{"本游戏为世界武术",    //1
			"运动会题材，旨在弘",
			"扬团结、友谊、和",
			"平的武术精神，推动",
			"武术文化在全世界",
			"的传播，共同展示武",
			"术运动的魅力。",
			"", "",
		},
		{"操作方法：",//2
			"4/6键:左右移动",
			"连按两次为冲刺",
			"急退", "1/2/3键：分别为",
			"向左跳、垂直跳和",
			"向右跳"
		},
		{"7键：重击超必杀",
			"需要1个等级的气。",
			"9键：乱舞超必杀",
			"需要1个等级的气。",
			"8键：特技不耗气", "但收招时间长。",
			"方向键的上下左右"
		},
		{"分别对应数字键",
			"的2846。",
			"小提示：",
			"1.普通攻击可接",
			"特殊技或任何超",
			"必杀技。",
			"2.特殊技可作为"
		},
		{"普通技和超必杀技",
			"的衔接。",
			"3.每个角色的超",
			"必杀技用法不同。",
			"此游戏无存档",
			"",
			"左/右软键：确定/返回"
		},
	};

	/**
	 * Two credit pages of nine and six lines.
	 */
	String[][] creditsTexts = {
		{"游戏名称：",
			"世界武术巡回赛",
			"-教学版",
			"发行商：",
			"示例游戏发行",
			"工作室",
			"提供商：",
			"",
			""
		},
		{
			"示例内容提供",
			"工作室",
			"客服电话：",
			"4000000000",
			"客服邮箱：",
			"service@publisher.example"
		}
	};

	/**
	 * 24 labels. An empty string marks a soft key with no label.
	 */
	String[] softKeyLabels = {
		"选择", "", "", "返回", "选择", "返回", "跳过", "下一个", "保存", "返回", "下页", "",
		"翻页", "返回", "确定", "返回", "跳过", "", "放弃学习", "", "免费下载", "返回", "免费下载", "退出"
	};

	/**
	 * The initializers live in a class: MicroEmulator's class rewriting cannot call static
	 * interface methods.
	 */
	final class Init {

	static String[] initPlayerPaths() {
		font.getHeight();
		String[] roundLabels = { "", "", "第一回合", "第二回合", "第三回合", "开战", "胜利", "失败", "平局" };
		return new String[] { "/Player_00", "/Player_01", "/Player_02", "/Player_03", "/Player_04", "/Player_05" };
	}

	static String[] initTutorialText() {
		String[] keyHints = {
			"按4或6键左右移动", "按1、2、3键跳跃", "按5键近距离攻击", "按8键发出重攻击",
			"7/9键必杀技", "0键超必杀技", "连续按5键连击", "打倒对手获得胜利"
		};
		// Returns 19 tutorial prompt lines. Some single instructions are split across two entries.
		return new String[] {
			"下面进入教学模式",
			"请按4、6键把角",
			"色移动到箭头标注",
			"的地点。",
			"请连续按5键发出",
			"连击。",
			"请按1键、2键或",
			"3键起跳。",
			"现在按5键发动空",
			"现中攻击！",
			"请按7键发动超必",
			"杀第一式",
			"请注意，超必杀技",
			"只有在气槽",
			"达到1级以上时才",
			"能发动。",
			"请按9键发动必杀",
			"请按8键发动必杀",
			"恭喜通过教学！"
		};
	}

	static String[][] initMottoText() {
		String[][] styleIntroductions = {
			{"截拳道:",
				"是李小龙所创立的融合",
				"世界各种武术精华的全",
				"方位自由搏击术。“截",
				"拳道”意思就是阻击对",
				"手来拳之法，或截击对",
				"手来拳之道。截拳道倡",
				"导搏击的高度自由。“",
				"以无法为有法，以无限",
				"为有限”是截拳道的纲领"},
			{"和要义。它将东西方哲",
				"学理念运用于武术，是",
				"一种搏击指导和方法论", "。", "", "", "", "", "", "", "",
				""},
			{"空手道：",
				"空手道，是由距今五百",
				"年前的古老格斗术和中",
				"国传入日本的拳法揉合",
				"而成的。而成的。那时",
				"，在硫球上层阶级间，",
				"暗中参考中国的拳法创",
				"出了独特的唐手，即最",
				"初的“空手道”。而在",
				"“唐手”之前，已有“"},
			{"那里手”和“首里手”",
				"两种名称是根据地域分",
				"别的，成为现今空手道",
				"各流派的渊源。", "", "", "", "", "", "", "", "", "", ""},
			{"跆拳道：",
				"跆拳道是一门韩国格斗",
				"术，以其腾空、旋踢脚",
				"法而闻名。跆拳道这个",
				"名称来源于韩语的“跆",
				"”（指用脚踢打），“",
				"拳”（指用拳击打），",
				"“道”（指格斗的艺术",
				"和一种原理）。跆拳道",
				"是朝鲜半岛较普遍流行"},
			{"的一项技击术，是一项",
				"运用手脚技术进行格斗",
				"的民族传统的体育项目", "。", "", "", "", "", "", "", "",
				"", "", ""},
			{"泰拳：",
				"即泰国拳术，已经有了",
				"500年的历史，作为",
				"泰国的传统搏击技术，",
				"其特点是可以在极短的",
				"距离下，利用手肘、膝",
				"盖等部位进行攻击，是",
				"一种非常狠辣的武术。",
				"在武学里有文练武练横",
				"练，泰拳属横练，具有",
				"很强的杀伤力。", ""},
			{"拳击：",
				"既有业余的(也称奥运",
				"拳击)，也有职业的商",
				"业比赛。比赛的目标上",
				"要比对方获得更多的分",
				"以战胜对方或者将对方",
				"打倒而结束比赛。与此",
				"同时比赛者要力图避开",
				"对方的打击。 拳击被",
				"称为“勇敢者的运动”。", "", ""},
			{"卡迫威拉：",
				"Capoeira源于南美巴西",
				"一带，由于当时南美洲",
				"采奴隶政策，贵族与蓄",
				"奴者以武力暴行压迫这",
				"些非裔巴西奴隶，而当",
				"奴隶受不了贵族及蓄奴",
				"者的压迫，大家开始反",
				"抗争取自由，因为这些",
				"奴隶的双手都被锁链绑"},
			{"住，所以发展出许多以",
				"脚攻击的攻击方式，来",
				"反抗这些压迫他们的贵",
				"族及蓄奴者，早期可算",
				"是巴西的一种格斗技。", "", "", ""}
		};
		// Returns four mottos of three lines each.
		return new String[][] {
			{"每种武术都有独特",
				"的一面，取长补短",
				"才能发挥最大威力。"},
			{"以无法为有法，",
				"以无限为有限，",
				"为武术的最高境界。"},
			{"截拳道的最高宗旨",
				"和哲学核心，强调",
				"“无形之形、无式之式”。"},
			{"现代武术的一招一式",
				"都是人类智慧的精华",
				"都有它存在的意义。"}
		};
	}
}
}
