/*
 * Loads one language's interface text from a line-based resource into static strings that the rest
 * of the program reads. The constructor and selectLanguage pick a resource path from a language
 * id, then loadTextResource parses that resource into textData: the first line gives the entry
 * count, and each later line ended by carriage return and line feed becomes one byte array with
 * backslash escapes resolved. selectLanguage then turns entry N into the static textN, drops the
 * raw bytes, and builds composite strings, arrays and named aliases from those textN values.
 * Because every field it fills is static, each call replaces the text that all other classes see.
 */
import java.io.InputStream;

public final class LocalizedText
{
	/**
	 * Entry N of the loaded resource lands in textN; a missing number such as text23 or text40
	 * marks an entry that selectLanguage reads and throws away, so the numbers still match
	 * positions in the file. Like every static String here, they are null until the first
	 * selectLanguage call has assigned them.
	 */
	static String text0, text1, text2, text3, text4,
	text5, text6, text7, text8, text9, text10,
	text11, text12, text13, text14, text15, text16,
	text17, text18, text19, text20, text21, text22,
	text24, text25, text26, text27, text28, text29, text30, text31,
	text32, text33, text34, text35, text36,
	text37, text38, text39, text41, text42, text43, text44, text45,
	text46, text47, text48, text49, text50,
	text51, text53, text54, text56,
	text57, text58, text59, text60, text61,
	text62, text63, text65, text66, text67,
	text68, text69, text70, text71, text72,
	text73, text74, text75, text76, text77, text78, text79,
	text80, text81, text82, text83, text84,
	text85, text86, text87, text88, text89, text90, text91, text92,
	text93, text94, text95,
	text100, text102, text103, text104, text105,
	text106, text107, text108,
	text112, text113, text114, text115, text116, text117, text118,
	text119, text120, text121, text122, text123,
	text124, text125, text126, text127, text128, text129, text130, text131,
	text132, text133, text134, text135, text136,
	text137, text138, text139, text140, text141, text142, text143, text144,
	text145, text146, text147, text148, text149,
	text151, text152, text153, text154, text155, text156, text157, text158,
	text159, text160, text161, text162, text163,
	text164, text165, text167, text168, text169, text170, text171,
	text172, text173, text174, text175, text176,
	text177, text178, text179, text180, text181, text182, text183, text184,
	text185, text186, text187, text188, text189, text190,
	text191, text192, text193, text194, text195, text196, text198,
	text199, text200, text201, text202, text203,
	text204, text206, text207, text208, text209, text210,
	text214, text215, text216,
	text217, text218, text219, text220, text221, text222, text223, text224,
	text225, text226, text227, text228, text229,
	text230, text231, text232, text233, text234, text235, text236, text237,
	text238, text239, text240, text241, text242,
	text243, text244, text245, text246, text247, text248, text249, text250,
	text251, text252, text253, text254, text255,
	text256, text257, text258, text259, text260, text261, text262, text263,
	text264, text265, text266, text267, text268,
	text269, text270, text271, text272, text273, text274, text275, text276,
	text277, text278, text279, text280,
	text281, text282, text283, text284, text285;

	/**
	 * Raw lines after the count line, one array per entry in file order; sized from the count by
	 * loadTextResource and set to null by selectLanguage once the entries have been turned into
	 * Strings.
	 */
	public byte[][] textData;
	/**
	 * Path of the language resource chosen in selectLanguage; it keeps its last value when the
	 * language id matches no case, and loadTextResource treats null as a failure.
	 */
	private String resourcePath;
	/**
	 * title is entry 5 in upper case, a space, entry 31 and an exclamation mark; subtitle and
	 * footer are other entries joined by single spaces.
	 */
	static String title; static String subtitle; static String footer;
	/**
	 * captions holds three reinforcement captions, each entry 195, a colon, a blank line and one
	 * of entries 267 to 269; summaryLabel is entry 227, reused inside two of the summaries.
	 */
	static String[] captions; static String summaryLabel;
	/**
	 * The six summaries as finished strings, built from summaryHeader and summarySeparator and
	 * then copied in order into summaries[0] to summaries[5].
	 */
	static String summaryOne; static String summaryTwo; static String summaryThree;static String summaryFour; static String summaryFive; static String summarySix;
	/**
	 * Fragments that open each summary and split its two bullet lists; both end in a dash so the
	 * entry appended next reads as a bullet.
	 */
	static String summaryHeader; static String summarySeparator;
	/**
	 * summaries has six entries; optionLabels has six, entries 216 to 221, the same String objects
	 * as soundLabel through difficulty.
	 */
	static String[] summaries; static String[] optionLabels;
	/**
	 * credits has eight pages, each a heading entry, a blank line and newline-separated lines;
	 * missionBriefings has one text per mission, index 0 to 5.
	 */
	static String[] credits; static String[] missionBriefings;
	/**
	 * prologuePages has four pages from entries 87 to 90; messages holds entries 264 to 266.
	 */
	static String[] prologuePages; static String[] messages;
	/**
	 * menuItems holds entries 214 and 215, the yes and no strings; orderNames holds nine order
	 * names, two of them built from two entries joined by a space.
	 */
	static String[] menuItems; static String[] orderNames;
	/**
	 * Thirteen help titles and thirteen help texts, index i holding helpTopic(i+1) and
	 * helpText(i+1).
	 */
	static String[] helpTopics; static String[] helpTexts;
	// GameCanvas fills these two itself from sideOneLabel1..10 and sideTwoLabel1..10.
	static String[] sideOneLabels, sideTwoLabels;
	// Named texts, each assigned in selectLanguage from a numbered entry; one entry may feed
	// several names when they mean the same word.
	// read by the menus (Menus, MenuScreen)
	static String quick, battle, replay, mission, tutorial, newText, game, select, side, menu, allies, axis, yes,
	no, soundLabel, soundTitle, vibrationLabel, nameOption, nameTitle, hintsLabel, language,
	difficulty, objectives, cancel, reinforcements, play, playTitle, options, help, aboutText, exit,
	exitQuestion, back, next, ok, on, off, done, start, mainMenu, resume, end, controls, campaign,
	continueText, skirmish, easy, hard, briefing, deployment, deploy, deployQuestion, deployHintTitle,
	noticeTitle, deployHint, unitsLabel, exhausted, selectedLabel, pickLabel, clearSlot, emptySlot,
	noUnitsTitle, noUnitsMessage, outcome, victory, defeat, turnsLabel, scoreLabel, detailLabel,
	results, tutorialComplete, unlockMessage, newRecordTitle, newRecordMessage, campaignCompleteTitle,
	campaignCompleteMessage, noticeMessage, newCampaignTitle, newCampaignQuestion, lockedTitle,
	lockedMessage, invalidNameTitle, invalidNameMessage, enterName, nameHint, soundPrompt,
	soundQuestion, loading, loadingTitle, pleaseWait, prologueTitle, introTitle, introText, storyText,
	creditsText, versionLabel;
	// read by the battle screen (GameCanvas)
	static String statusLabel, tutorialName, exitLabel, pressKeyText, hintLabel, memoryErrorTitle, loadingSuffix,
	loadingGraphicsText, missionStartText, leavingMissionText, missionName0, missionName1, missionName2, missionName3,
	missionName4, missionName5, memoryErrorText, directionPrompt, endTurnQuestion, endTurnHint,
	unitSelectedText, unitDoneText, swapText, placeText, pickUpText, targetPrompt, ambushSetText,
	actionCancelledText, strikeCancelledText, actionPrompt, noTargetText, outOfRangeText,
	tileOccupiedText, aiPhaseLabel, dayWord, missionHint, sideOneLabel1, sideTwoLabel1, sideOneLabel2,
	sideTwoLabel2, sideOneLabel3, sideTwoLabel3, sideOneLabel4, sideTwoLabel4, sideOneLabel5,
	moraleWorstA, sideTwoLabel5, moraleWorstB, sideOneLabel6, moraleLowA, sideTwoLabel6, moraleLowB,
	sideOneLabel7, moraleMidA, sideTwoLabel7, moraleMidB, sideOneLabel8, sideTwoLabel8, sideOneLabel9,
	moraleHighA, sideTwoLabel9, moraleHighB, sideOneLabel10, moraleTopA, sideTwoLabel10, moraleTopB;
	// read by the map view (Renderer)
	static String actionTwoSubtitle, actionTwoTitle, cancelLabel, actionEightTitle, actionEightSubtitle, menuLabel,
	deployPrompt, idlePrompt, zoomSuffix;
	// read by objectives and results (GameMap, Marker)
	static String eventText, objectiveTitle, targetText, pointText, completedText, victoryTitle, defeatTitle,
	victoryText, defeatText, destroyText, destroyedText, holdText, securedText, enemyText,
	forcesText, unitText, extraAirstrikeText, pointsText;
	// read by terrain (Tile)
	static String kind0Name, kind1Name, kind2Name, kind3Name, kind4Name, kind7Name, kind8Name, kind10Name,
	kind14Name, kind17Name, kind17MissionOneName, kind19Name, kind20Name, kind21Name, kind22Name,
	kind24Name;
	// read by units (GameUnit)
	static String rifleSquadName, heavyTankName, sniperName, enemySniperName, machineGunName, bazookaName, lightTankName,
	enemyRifleSquadName, enemyMachineGunName, enemyBazookaName, enemyLightTankName, enemyHeavyTankName,
	turnOverMessage;
	// help topic titles and texts; helpTexts also holds the tutorial pages
	static String helpTopic1, helpTopic2, helpTopic3, helpTopic4, helpTopic5, helpTopic6, helpTopic7, helpTopic8,
	helpTopic9, helpTopic10, helpTopic11, helpTopic12, helpTopic13, helpText1, helpText2, helpText3,
	helpText4, helpText5, helpText6, helpText7, helpText8, helpText9, helpText10, helpText11,
	helpText12, helpText13;
	//============================================================
	LocalizedText(byte lid)
	{
		// Loading happens inside construction, so a new instance reads the resource at once and
		// overwrites the static text set by any earlier instance.
		selectLanguage(lid);
	}
	//============================================================
	public final void selectLanguage(byte lid)
	{
		// Ids 0 to 4 each select one language resource; any other id leaves resourcePath as it
		// was, so the previous language is read again, or, with no earlier path, loadTextResource
		// returns at once without data.
		switch(lid)
		{
		case 0:	resourcePath = "/S60_text_english.txt"; break;
		case 1:    resourcePath = "/S60_text_french.txt"; break;
		case 2:	resourcePath = "/S60_text_italian.txt"; break;
		case 3:	resourcePath = "/S60_text_german.txt"; break;
		case 4:	resourcePath = "/S60_text_spanish.txt"; break;
		}

		// Must run before the assignments below, which index textData directly; the resource's
		// count line has to be at least 286 and each of the first 286 lines present, since entries
		// 0 to 285 are read with no bounds or null check.
		loadTextResource();

		//LocalizedText textData
		int i = 0;
		// i advances once per entry in file order, so each textN receives entry N; these Strings
		// use the platform default encoding, while only the count line is decoded as ISO-8859-1.
		text0 = new String(textData[i++]); text1 = new String(textData[i++]);
		text2 = new String(textData[i++]); text3 = new String(textData[i++]);
		text4 = new String(textData[i++]); text5 = new String(textData[i++]);
		text6 = new String(textData[i++]); text7 = new String(textData[i++]);
		text8 = new String(textData[i++]); text9 = new String(textData[i++]);
		text10 = new String(textData[i++]); text11 = new String(textData[i++]);
		text12 = new String(textData[i++]); text13 = new String(textData[i++]);
		text14 = new String(textData[i++]); text15 = new String(textData[i++]);
		text16 = new String(textData[i++]); text17 = new String(textData[i++]);
		text18 = new String(textData[i++]); text19 = new String(textData[i++]);
		text20 = new String(textData[i++]); text21 = new String(textData[i++]);
		// The bare new String call consumes entry 23 without storing it, keeping i aligned so
		// text24 gets entry 24; removing any such call shifts every later name by one entry.
		text22 = new String(textData[i++]); new String(textData[i++]);
		text24 = new String(textData[i++]); text25 = new String(textData[i++]);
		text26 = new String(textData[i++]); text27 = new String(textData[i++]);
		text28 = new String(textData[i++]); text29 = new String(textData[i++]);
		text30 = new String(textData[i++]); text31 = new String(textData[i++]);
		text32 = new String(textData[i++]); text33 = new String(textData[i++]);
		text34 = new String(textData[i++]); text35 = new String(textData[i++]);
		text36 = new String(textData[i++]); text37 = new String(textData[i++]);
		text38 = new String(textData[i++]); text39 = new String(textData[i++]);
		new String(textData[i++]); text41 = new String(textData[i++]);
		text42 = new String(textData[i++]); text43 = new String(textData[i++]);
		text44 = new String(textData[i++]); text45 = new String(textData[i++]);
		text46 = new String(textData[i++]); text47 = new String(textData[i++]);
		text48 = new String(textData[i++]); text49 = new String(textData[i++]);
		text50 = new String(textData[i++]); text51 = new String(textData[i++]);
		new String(textData[i++]); text53 = new String(textData[i++]);
		text54 = new String(textData[i++]); new String(textData[i++]);
		text56 = new String(textData[i++]); text57 = new String(textData[i++]);
		text58 = new String(textData[i++]); text59 = new String(textData[i++]);
		text60 = new String(textData[i++]); text61 = new String(textData[i++]);
		text62 = new String(textData[i++]); text63 = new String(textData[i++]);
		new String(textData[i++]); text65 = new String(textData[i++]);
		text66 = new String(textData[i++]); text67 = new String(textData[i++]);
		text68 = new String(textData[i++]); text69 = new String(textData[i++]);
		text70 = new String(textData[i++]); text71 = new String(textData[i++]);
		text72 = new String(textData[i++]); text73 = new String(textData[i++]);
		text74 = new String(textData[i++]); text75 = new String(textData[i++]);
		text76 = new String(textData[i++]); text77 = new String(textData[i++]);
		text78 = new String(textData[i++]); text79 = new String(textData[i++]);
		text80 = new String(textData[i++]); text81 = new String(textData[i++]);
		text82 = new String(textData[i++]); text83 = new String(textData[i++]);
		text84 = new String(textData[i++]); text85 = new String(textData[i++]);
		text86 = new String(textData[i++]); text87 = new String(textData[i++]);
		text88 = new String(textData[i++]); text89 = new String(textData[i++]);
		text90 = new String(textData[i++]); text91 = new String(textData[i++]);
		text92 = new String(textData[i++]); text93 = new String(textData[i++]);
		text94 = new String(textData[i++]); text95 = new String(textData[i++]);
		// Entries 96 to 99, and 101 just below, are consumed without being kept, so the next
		// stored entry is text100 at index 100.
		new String(textData[i++]); new String(textData[i++]);
		new String(textData[i++]); new String(textData[i++]);
		text100 = new String(textData[i++]); new String(textData[i++]);
		text102 = new String(textData[i++]); text103 = new String(textData[i++]);
		text104 = new String(textData[i++]); text105 = new String(textData[i++]);
		text106 = new String(textData[i++]); text107 = new String(textData[i++]);
		// Entries 109 to 111 are likewise consumed and dropped before text112.
		text108 = new String(textData[i++]); new String(textData[i++]);
		new String(textData[i++]); new String(textData[i++]);
		text112 = new String(textData[i++]); text113 = new String(textData[i++]);
		text114 = new String(textData[i++]); text115 = new String(textData[i++]);
		text116 = new String(textData[i++]); text117 = new String(textData[i++]);
		text118 = new String(textData[i++]); text119 = new String(textData[i++]);
		text120 = new String(textData[i++]); text121 = new String(textData[i++]);
		text122 = new String(textData[i++]); text123 = new String(textData[i++]);
		text124 = new String(textData[i++]); text125 = new String(textData[i++]);
		text126 = new String(textData[i++]); text127 = new String(textData[i++]);
		text128 = new String(textData[i++]); text129 = new String(textData[i++]);
		text130 = new String(textData[i++]); text131 = new String(textData[i++]);
		text132 = new String(textData[i++]); text133 = new String(textData[i++]);
		text134 = new String(textData[i++]); text135 = new String(textData[i++]);
		text136 = new String(textData[i++]); text137 = new String(textData[i++]);
		text138 = new String(textData[i++]); text139 = new String(textData[i++]);
		text140 = new String(textData[i++]); text141 = new String(textData[i++]);
		text142 = new String(textData[i++]); text143 = new String(textData[i++]);
		text144 = new String(textData[i++]); text145 = new String(textData[i++]);
		text146 = new String(textData[i++]); text147 = new String(textData[i++]);
		text148 = new String(textData[i++]); text149 = new String(textData[i++]);
		new String(textData[i++]); text151 = new String(textData[i++]);
		text152 = new String(textData[i++]); text153 = new String(textData[i++]);
		text154 = new String(textData[i++]); text155 = new String(textData[i++]);
		text156 = new String(textData[i++]); text157 = new String(textData[i++]);
		text158 = new String(textData[i++]); text159 = new String(textData[i++]);
		text160 = new String(textData[i++]); text161 = new String(textData[i++]);
		text162 = new String(textData[i++]); text163 = new String(textData[i++]);
		text164 = new String(textData[i++]); text165 = new String(textData[i++]);
		new String(textData[i++]); text167 = new String(textData[i++]);
		text168 = new String(textData[i++]); text169 = new String(textData[i++]);
		text170 = new String(textData[i++]); text171 = new String(textData[i++]);
		text172 = new String(textData[i++]); text173 = new String(textData[i++]);
		text174 = new String(textData[i++]); text175 = new String(textData[i++]);
		text176 = new String(textData[i++]); text177 = new String(textData[i++]);
		text178 = new String(textData[i++]); text179 = new String(textData[i++]);
		text180 = new String(textData[i++]); text181 = new String(textData[i++]);
		text182 = new String(textData[i++]); text183 = new String(textData[i++]);
		text184 = new String(textData[i++]); text185 = new String(textData[i++]);
		text186 = new String(textData[i++]); text187 = new String(textData[i++]);
		text188 = new String(textData[i++]); text189 = new String(textData[i++]);
		text190 = new String(textData[i++]); text191 = new String(textData[i++]);
		text192 = new String(textData[i++]); text193 = new String(textData[i++]);
		text194 = new String(textData[i++]); text195 = new String(textData[i++]);
		text196 = new String(textData[i++]); new String(textData[i++]);
		text198 = new String(textData[i++]); text199 = new String(textData[i++]);
		text200 = new String(textData[i++]); text201 = new String(textData[i++]);
		text202 = new String(textData[i++]); text203 = new String(textData[i++]);
		text204 = new String(textData[i++]); new String(textData[i++]);
		text206 = new String(textData[i++]); text207 = new String(textData[i++]);
		text208 = new String(textData[i++]); text209 = new String(textData[i++]);
		// Entries 211 to 213 are consumed and dropped; text214 follows at index 214.
		text210 = new String(textData[i++]); new String(textData[i++]);
		new String(textData[i++]); new String(textData[i++]);
		text214 = new String(textData[i++]); text215 = new String(textData[i++]);
		text216 = new String(textData[i++]); text217 = new String(textData[i++]);
		text218 = new String(textData[i++]); text219 = new String(textData[i++]);
		text220 = new String(textData[i++]); text221 = new String(textData[i++]);
		text222 = new String(textData[i++]); text223 = new String(textData[i++]);
		text224 = new String(textData[i++]); text225 = new String(textData[i++]);
		text226 = new String(textData[i++]); text227 = new String(textData[i++]);
		text228 = new String(textData[i++]); text229 = new String(textData[i++]);
		text230 = new String(textData[i++]); text231 = new String(textData[i++]);
		text232 = new String(textData[i++]); text233 = new String(textData[i++]);
		text234 = new String(textData[i++]); text235 = new String(textData[i++]);
		text236 = new String(textData[i++]); text237 = new String(textData[i++]);
		text238 = new String(textData[i++]); text239 = new String(textData[i++]);
		text240 = new String(textData[i++]); text241 = new String(textData[i++]);
		text242 = new String(textData[i++]); text243 = new String(textData[i++]);
		text244 = new String(textData[i++]); text245 = new String(textData[i++]);
		text246 = new String(textData[i++]); text247 = new String(textData[i++]);
		text248 = new String(textData[i++]); text249 = new String(textData[i++]);
		text250 = new String(textData[i++]); text251 = new String(textData[i++]);
		text252 = new String(textData[i++]); text253 = new String(textData[i++]);
		text254 = new String(textData[i++]); text255 = new String(textData[i++]);
		text256 = new String(textData[i++]); text257 = new String(textData[i++]);
		text258 = new String(textData[i++]); text259 = new String(textData[i++]);
		text260 = new String(textData[i++]); text261 = new String(textData[i++]);
		text262 = new String(textData[i++]); text263 = new String(textData[i++]);
		text264 = new String(textData[i++]); text265 = new String(textData[i++]);
		text266 = new String(textData[i++]); text267 = new String(textData[i++]);
		text268 = new String(textData[i++]); text269 = new String(textData[i++]);
		text270 = new String(textData[i++]); text271 = new String(textData[i++]);
		text272 = new String(textData[i++]); text273 = new String(textData[i++]);
		text274 = new String(textData[i++]); text275 = new String(textData[i++]);
		text276 = new String(textData[i++]); text277 = new String(textData[i++]);
		text278 = new String(textData[i++]); text279 = new String(textData[i++]);
		text280 = new String(textData[i++]); text281 = new String(textData[i++]);
		text282 = new String(textData[i++]); text283 = new String(textData[i++]);
		text284 = new String(textData[i++]); text285 = new String(textData[i++]);

		//clear data and force gc
		textData = null; System.gc();

		//title strings and menu items
		title = text5.toUpperCase() + " " + text31 + "!";
		new StringBuffer().append(text83).append(" ").append(text84).toString();
		// subtitle is entry 85, a space and entry 22, the same entries assigned to quick and
		// battle further down.
		subtitle = text85 + " " + text22;
		new StringBuffer().append(text83).append(" ").append(text86).toString();
		// footer joins entries 92, 65, 93 and 48 with single spaces, the strings named newText,
		// game, select and side further down.
		footer = text92 + " " + text65 + " " + text93 + " " + text48;
		new StringBuffer().append(text65.toUpperCase()).append(" ").append(text37.toUpperCase()).toString();
		new StringBuffer().append(text48.toUpperCase()).append(" (").append(text69.toUpperCase()).append(")").toString();
		new StringBuffer().append(text48.toUpperCase()).append(" (").append(text70.toUpperCase()).append(")").toString();
		// Each credits page is a heading entry, a blank line, then one name per line; pages 6 and
		// 7 take their body from entries 191 and 192 instead of fixed lines.
		credits = new String[8];
		credits[0] = text102 + " \n\nAlex Morgan \nSam Taylor";
		credits[1] = text103 + " \n\nSam Taylor \nChris Lee \nPat Jordan";
		credits[2] = text104 + " \n\nRobin Hayes \nCasey Brooks";
		credits[3] = text105 + " \n\nJamie Ellis \nAlex Morgan";
		credits[4] = text106 + " \n\nAcme Games QA Team \nDrew Parker";
		credits[5] = text107 + " \n\nAcme Games \nBeacon Studios";
		credits[6] = text100 + " \n\n" + text191;
		credits[7] = text108 + " \n\n" + text192;

		// Both menu items reuse entries 214 and 215, the same strings assigned to yes and no
		// below.
		menuItems = new String[2];
		menuItems[0] = text214;
		menuItems[1] = text215;

		//options labels
		optionLabels = new String[6];
		// The six option labels are entries 216 to 221 in order; soundLabel, vibrationLabel,
		// nameOption, hintsLabel, language and difficulty below point at the same strings.
		optionLabels[0] = text216;
		optionLabels[1] = text217;
		optionLabels[2] = text218;
		optionLabels[3] = text219;
		optionLabels[4] = text220;
		optionLabels[5] = text221;

		//game summaries
		summaryHeader = text116 + ": \n- ";
		// A summary reads: entry 116 and a colon, a first bullet, a blank line, entry 117 and a
		// colon, then more bullets each opened by a newline and dash. With entries 116 = H, 225 =
		// A, 117 = S and 226 = B, summaryTwo becomes "H: ", newline, "- A ", two newlines, "S: ",
		// newline, "- B".
		summarySeparator = " \n\n" + text117 + ": \n- ";
		summaryLabel = text227;
		// summaryOne has one bullet in the first list and two in the second; summaryHeader and
		// summarySeparator must already be set, and since the result is a finished String,
		// changing them later does not alter it.
		summaryOne =	summaryHeader + text222 + summarySeparator + text223 + " \n- " + text224;
		summaryTwo =	summaryHeader + text225 + summarySeparator + text226;
		summaryThree = summaryHeader + text227 + summarySeparator + text228 + " \n- " + text229 + " \n- " + text230;
		summaryFour = summaryHeader + text231 + summarySeparator + text232 + " \n- " + text233;
		summaryFive =	summaryHeader + text234 + summarySeparator + text235 + " \n- " + text235 + " \n- " + text235;
		// summarySix reads summaryLabel, which therefore has to be assigned before it.
		summarySix = 	summaryHeader + text236 + summarySeparator + summaryLabel + " \n- " + text237;
		// summaries[k] is the (k+1)th summary in declaration order, summaryOne at index 0.
		summaries = new String[6];
		summaries[0] = summaryOne; summaries[1] = summaryTwo;
		summaries[2] = summaryThree; summaries[3] = summaryFour;
		summaries[4] = summaryFive; summaries[5] = summarySix;

		//help lines
		orderNames = new String[9];
		// Slots 2 and 8 join two entries with a space, 127 with 128 and 275 with 276; the same
		// pairs are exposed separately as actionTwoTitle and actionTwoSubtitle, and
		// actionEightTitle and actionEightSubtitle.
		orderNames[0] = text145; orderNames[1] = text128;
		orderNames[2] = text127 + " " + text128;
		orderNames[3] = text146; orderNames[4] = text147; orderNames[5] = text148;
		orderNames[6] = text277; orderNames[7] = text278;
		orderNames[8] = text275 + " " + text276;

		//messages
		messages = new String[3];
		// Entries 264 and 265 also serve as rifleSquadName and heavyTankName.
		messages[0] = text264; messages[1] = text265; messages[2] = text266;

		//captions
		captions = new String[3];
		// All three captions share entry 195 as a heading, also exposed as reinforcements,
		// followed by a colon and a blank line.
		captions[0] = text195 + ": \n\n" + text267;
		captions[1] = text195 + ": \n\n" + text268;
		captions[2] = text195 + ": \n\n" + text269;

		//named texts: the menus (Menus, MenuScreen)
		quick = text85; battle = text22; replay = text83; mission = text84; tutorial = text86;
		// Aliases only copy references, so two names given one entry, such as soundLabel and
		// soundTitle, hold the very same String; since Strings are immutable, neither name can
		// change the other.
		newText = text92; game = text65; select = text93; side = text48; menu = text37; allies = text69;
		axis = text70; yes = text214; no = text215; soundLabel = text216; soundTitle = text216;
		vibrationLabel = text217; nameOption = text218; nameTitle = text218; hintsLabel = text219;
		language = text220; difficulty = text221; objectives = text116; cancel = text148;
		// Entry 0 feeds both play and playTitle; in the same way entry 30 feeds deployHintTitle
		// and noticeTitle, and entry 75 feeds loading and loadingTitle.
		reinforcements = text195; play = text0; playTitle = text0; options = text2; help = text3;
		aboutText = text4; exit = text6; exitQuestion = text7; back = text8; next = text9; ok = text10;
		on = text11; off = text12; done = text13; start = text14; mainMenu = text15; resume = text16;
		end = text17; controls = text18; campaign = text19; continueText = text20; skirmish = text21;
		easy = text24; hard = text25; briefing = text26; deployment = text27; deploy = text28;
		deployQuestion = text29; deployHintTitle = text30; noticeTitle = text30; deployHint = text32;
		unitsLabel = text33; exhausted = text34; selectedLabel = text35; pickLabel = text36;
		clearSlot = text38; emptySlot = text39; noUnitsTitle = text41; noUnitsMessage = text42;
		outcome = text43; victory = text44; defeat = text45; turnsLabel = text46; scoreLabel = text47;
		detailLabel = text49; results = text50; tutorialComplete = text51; unlockMessage = text53;
		newRecordTitle = text54; newRecordMessage = text56; campaignCompleteTitle = text57;
		campaignCompleteMessage = text58; noticeMessage = text59; newCampaignTitle = text60;
		newCampaignQuestion = text61; lockedTitle = text62; lockedMessage = text63;
		invalidNameTitle = text67; invalidNameMessage = text68; enterName = text71; nameHint = text72;
		soundPrompt = text73; soundQuestion = text74; loading = text75; loadingTitle = text75;
		pleaseWait = text76; prologueTitle = text77; introTitle = text78; introText = text79;
		storyText = text80; creditsText = text81; versionLabel = text82;
		//named texts: the battle screen (GameCanvas)
		statusLabel = text84; tutorialName = text86; exitLabel = text6; pressKeyText = text20;
		// Several battle-screen names reuse menu entries: statusLabel shares entry 84 with
		// mission, tutorialName entry 86 with tutorial, exitLabel entry 6 with exit, pressKeyText
		// entry 20 with continueText, and hintLabel entry 30 with noticeTitle.
		hintLabel = text30; memoryErrorTitle = text66; loadingSuffix = text149; loadingGraphicsText = text151;
		missionStartText = text152; leavingMissionText = text153; missionName0 = text154;
		// missionName0 to missionName5 take consecutive entries 154 to 159, so the name for
		// mission k is entry 154 + k.
		missionName1 = text155; missionName2 = text156; missionName3 = text157; missionName4 = text158;
		missionName5 = text159; memoryErrorText = text160; directionPrompt = text161;
		endTurnQuestion = text162; endTurnHint = text163; unitSelectedText = text164;
		unitDoneText = text165; swapText = text167; placeText = text168; pickUpText = text169;
		targetPrompt = text170; ambushSetText = text171; actionCancelledText = text172;
		strikeCancelledText = text173; actionPrompt = text174; noTargetText = text175;
		outOfRangeText = text176; tileOccupiedText = text177; aiPhaseLabel = text178; dayWord = text179;
		// Side labels pair up in consecutive entries from 181, but the pairs skip entries 191,
		// 192, 195 and 197, so sideOneLabel6 is entry 193 rather than 191.
		missionHint = text180; sideOneLabel1 = text181; sideTwoLabel1 = text182; sideOneLabel2 = text183;
		sideTwoLabel2 = text184; sideOneLabel3 = text185; sideTwoLabel3 = text186;
		sideOneLabel4 = text187; sideTwoLabel4 = text188; sideOneLabel5 = text189;
		// From level 5 up, each morale name is the same String as the side label of its level, A
		// matching side one and B side two: moraleWorst at 5, moraleLow at 6, moraleMid at 7,
		// moraleHigh at 9 and moraleTop at 10, with no morale pair at 8.
		moraleWorstA = text189; sideTwoLabel5 = text190; moraleWorstB = text190; sideOneLabel6 = text193;
		moraleLowA = text193; sideTwoLabel6 = text194; moraleLowB = text194; sideOneLabel7 = text196;
		moraleMidA = text196; sideTwoLabel7 = text198; moraleMidB = text198; sideOneLabel8 = text199;
		sideTwoLabel8 = text200; sideOneLabel9 = text201; moraleHighA = text201; sideTwoLabel9 = text202;
		moraleHighB = text202; sideOneLabel10 = text203; moraleTopA = text203; sideTwoLabel10 = text204;
		moraleTopB = text204;
		//named texts: the map view (Renderer)
		actionTwoSubtitle = text128; actionTwoTitle = text127; cancelLabel = text148;
		// menuLabel is entry 1; deployPrompt shares entry 14 with start, idlePrompt entry 162 with
		// endTurnQuestion, and zoomSuffix entry 243 with pointsText.
		actionEightTitle = text275; actionEightSubtitle = text276; menuLabel = text1;
		deployPrompt = text14; idlePrompt = text162; zoomSuffix = text243;
		//named texts: objectives and results (GameMap, Marker)
		eventText = text5; objectiveTitle = text5; targetText = text5; pointText = text5;
		// Entry 5 feeds eventText, objectiveTitle, targetText and pointText as well as the title;
		// completedText is entry 31, the word appended to the title, and victoryTitle and
		// defeatTitle are the victory and defeat menu strings.
		completedText = text31; victoryTitle = text44; defeatTitle = text45; victoryText = text206;
		defeatText = text207; destroyText = text208; destroyedText = text209; holdText = text210;
		securedText = text238; enemyText = text239; forcesText = text240; unitText = text241;
		extraAirstrikeText = text242; pointsText = text243;
		//named texts: terrain (Tile)
		kind0Name = text244; kind1Name = text245; kind2Name = text246; kind3Name = text247;
		// Terrain names take consecutive entries 244 to 259, but the kind numbers have gaps, so
		// the entry is not the kind plus a fixed offset; kind 17 has a second name, entry 254, for
		// mission one.
		kind4Name = text248; kind7Name = text249; kind8Name = text250; kind10Name = text251;
		kind14Name = text252; kind17Name = text253; kind17MissionOneName = text254; kind19Name = text255;
		kind20Name = text256; kind21Name = text257; kind22Name = text258; kind24Name = text259;
		//named texts: units (GameUnit)
		rifleSquadName = text264; heavyTankName = text265; sniperName = text260;
		// sniperName and enemySniperName share entry 260; the other enemy unit names take entries
		// 270 to 274, while the rifle squad and heavy tank names use 264 and 265.
		enemySniperName = text260; machineGunName = text261; bazookaName = text262;
		lightTankName = text263; enemyRifleSquadName = text270; enemyMachineGunName = text271;
		enemyBazookaName = text272; enemyLightTankName = text273; enemyHeavyTankName = text274;
		turnOverMessage = text279;
		//help topics and texts
		helpTopic1 = text115; helpTopic2 = text118; helpTopic3 = text119; helpTopic4 = text120;
		// Help titles are entry 115, entries 118 to 126 and entries 129 to 131, skipping 116 and
		// 117 used by the summaries and 127 and 128 used by an order name; help texts are the
		// consecutive entries 132 to 144.
		helpTopic5 = text121; helpTopic6 = text122; helpTopic7 = text123; helpTopic8 = text124;
		helpTopic9 = text125; helpTopic10 = text126; helpTopic11 = text129; helpTopic12 = text130;
		helpTopic13 = text131; helpText1 = text132; helpText2 = text133; helpText3 = text134;
		helpText4 = text135; helpText5 = text136; helpText6 = text137; helpText7 = text138;
		helpText8 = text139; helpText9 = text140; helpText10 = text141; helpText11 = text142;
		helpText12 = text143; helpText13 = text144;
		// Built here so the tutorial pages (indexed by GameCanvas.dayCount) and the in-game help
		// do not depend on the help menu having been opened first.
		helpTopics = new String[13];
		// helpTopics[i] is helpTopic(i+1); the arrays hold the references present when this runs,
		// so reassigning a helpTopic field afterwards does not change the array.
		helpTopics[0] = helpTopic1; helpTopics[1] = helpTopic2; helpTopics[2] = helpTopic3;
		helpTopics[3] = helpTopic4; helpTopics[4] = helpTopic5; helpTopics[5] = helpTopic6;
		helpTopics[6] = helpTopic7; helpTopics[7] = helpTopic8; helpTopics[8] = helpTopic9;
		helpTopics[9] = helpTopic10; helpTopics[10] = helpTopic11; helpTopics[11] = helpTopic12;
		helpTopics[12] = helpTopic13;
		// Thirteen pages, the same size as helpTopics, so one index selects a title and its text.
		helpTexts = new String[13];
		helpTexts[0] = helpText1; helpTexts[1] = helpText2; helpTexts[2] = helpText3;
		helpTexts[3] = helpText4; helpTexts[4] = helpText5; helpTexts[5] = helpText6;
		helpTexts[6] = helpText7; helpTexts[7] = helpText8; helpTexts[8] = helpText9;
		helpTexts[9] = helpText10; helpTexts[10] = helpText11; helpTexts[11] = helpText12;
		helpTexts[12] = helpText13;

		//mission briefings (indexed by mission 0 to 5) and the new-campaign story pages
		missionBriefings = new String[6];
		// Briefings are not consecutive: entries 91, 94 and 95, then 112 to 114.
		missionBriefings[0] = text91; missionBriefings[1] = text94; missionBriefings[2] = text95;
		missionBriefings[3] = text112; missionBriefings[4] = text113; missionBriefings[5] = text114;
		// Four story pages from the consecutive entries 87 to 90, just before the first briefing.
		prologuePages = new String[4];
		prologuePages[0] = text87; prologuePages[1] = text88; prologuePages[2] = text89;
		prologuePages[3] = text90;
	}
	//============================================================
	public final void loadTextResource()
	{
		//check resource path is valid
		if(null == resourcePath) { GameCanvas.running = false; return; }

		//check resource loaded correctly
		InputStream in = null;
		// A null path or a resource that cannot be found clears GameCanvas.running and returns
		// without touching textData, which keeps whatever value it had.
		if(null == (in = this.getClass().getResourceAsStream(resourcePath)))
		{ GameCanvas.running = false; return; }

		//hideous local declarations!
		int arrCounter = 0;
		// The read buffer holds 500 bytes, so a single line longer than about 499 bytes cannot be
		// parsed and loading stops there; any unfinished line is carried over to the front of the
		// next buffer.
		int arrSize = 500;
		// Outer-loop flag, cleared when all counted entries are stored, the end-of-stream marker
		// is met, or a full buffer holds no line end.
		boolean breakSig = true;
		// Entry count from the first line; zero means the count line has not been read yet, so the
		// next complete line is parsed as the count.
		int dataLength = 0;
		// Next free slot in textData; loading ends once it reaches dataLength.
		int counter = 0;
		// Index of the last byte consumed in src, normally the line feed ending a line; reset to
		// -1 at the start of each buffer pass so the first line begins at index 0.
		int lastPos = 0;
		// slashed marks that the previous byte of the line was an escaping backslash; excess
		// counts the backslashes removed from the current line.
		int slashed = 0;
		int excess = 0;
		// prog2 counts stored entries and calls markProgress each time it reaches prog1, then
		// restarts; with 286 entries prog1 is 28, giving ten calls during parsing. With fewer than
		// ten entries prog1 is 0, which prog2 never equals after its increment, so no call is made
		// while parsing.
		int prog1 = 0;
		int prog2 = 0;

		//read resource data
		byte[] src = new byte[arrSize];
		// Shows a message of kind 11 with empty text before any byte is read; the markProgress
		// calls during and after parsing report progress.
		Mid.game.showMessage("", (byte)11);
		try
		{
			// Each pass fills src, splits the complete lines out of it, and moves any partial last
			// line to the front for the next pass.
			while(breakSig)
			{
				//read data from stream into a temporary byte array, until it is full or the stream ends
				int got;
				// Reads in a loop because one read may return fewer bytes than asked; it stops
				// when the buffer is full or read returns zero or -1. arrCounter starts above zero
				// when a partial line was carried over, so new bytes land after it.
				while(arrCounter < src.length && (got = in.read(src, arrCounter, src.length - arrCounter)) > 0) { arrCounter += got; }
				// the byte after the last one read marks the end of the stream
				if(arrCounter < src.length) { src[arrCounter] = -1; }

				//init
				lastPos = -1;

				//parse temporary byte array
				for(int i = 0; i < src.length; i++)
				{
					// The whole buffer is scanned on each pass; unfilled bytes in a fresh buffer
					// are zero and match none of the cases below, so only a carriage return or the
					// end-of-stream marker acts.
					byte data = src[i];

					//check for garbage
					if(i == 0 && data == '\n')
					{
						// A line feed at index 0 is the second half of a carriage return that
						// ended the previous buffer; treating it as consumed makes the next line
						// start at index 1.
						lastPos = 0;
					}
					//do the stream parsing
					else if(data == 13)
					{
						// Line length between the previous line feed and this carriage return; for
						// the bytes 1, 2, carriage return, line feed at the start of a buffer,
						// lastPos is -1 and i is 2, so the line is 2 bytes, src[0] and src[1].
						int arrTemp = i - lastPos - 1;
						// lastPos now marks the carriage return, so src[lastPos - arrTemp + j]
						// walks the line from its first byte to the byte just before it.
						lastPos = i;

						//copy the line into a temporary array, resolving backslash escapes
						byte[] arrTrns = new byte[arrTemp];
						excess = 0;
						slashed = 0;
						for(int j = 0; j < arrTemp; j++)
						{
							byte c = src[lastPos - arrTemp + j];
							// A backslash is dropped and the next byte kept, with "n" turned into
							// a newline; for the bytes a\nb (4 bytes) excess becomes 1 and the
							// result is a, newline, b. The slashed flag starts clear on each
							// line, so a backslash ending a line escapes nothing.
							if(slashed == 0) { if(c == '\\') { slashed = 1; } }
							else { if(c == 'n') { c = '\n'; } excess++; slashed = 0; }
							// Writing at j - excess closes the gap left by each dropped backslash;
							// the backslash itself is never written because slashed is 1 right
							// after it is seen.
							if(slashed == 0) { arrTrns[j - excess] = c; }
						}

						//create final array storing only the claimed memory
						byte[] arrOut = null;
						// When escapes were removed, arrTrns ends with excess unwritten bytes, so
						// a right-sized copy is made; for a\nb, arrTrns has 4 bytes and arrOut the
						// 3 that were written.
						if(excess > 0)                                                            
						{
							arrOut = new byte[arrTemp - excess];
							for(int j = 0; j < arrOut.length; j++)                                
							{ arrOut[j] = arrTrns[j]; }
						}
						else { arrOut = arrTrns; }

						//declare array capacity initially
						if(dataLength == 0)
						{
							// The count line is decoded as ISO-8859-1 and must hold only a decimal
							// number; any other text throws NumberFormatException, which the catch
							// at the end swallows, leaving textData as it was.
							String tempStr = new String(arrOut, "ISO8859_1");
							dataLength = Integer.parseInt(tempStr);
							// Allocated once from the count; later lines fill it from index 0, and
							// slots that the stream never reaches stay null.
							textData = new byte[dataLength][];
							prog1 = dataLength / 10;
							prog2 = 0;
						}
						//copy data to array
						else
						{
							// Each stored line becomes the entry at counter, in file order,
							// without its carriage return and line feed.
							textData[counter] = new byte[arrTemp];
							textData[counter] = arrOut;
							counter++;

							//update progress
							if(++prog2 == prog1) { prog2 = 0; Mid.game.markProgress(); }

							//break parsing loop when data length is satisfied
							if(counter > dataLength - 1) { breakSig = false; break; }
						}

						//step over "\r\n"
						i++; lastPos++;
					}
					//end of stream has been reached
					else if(data == -1) { breakSig = false; break; }
				}

				//chop off all data which has already been parsed
				if(breakSig)
				{
					// Bytes after lastPos belong to a line whose end has not been read yet; with
					// lastPos at 480 that is 19 bytes, src[481] to src[499], which move to the
					// front.
					int arrToCpy = src.length - 1 - lastPos;
					// lastPos still at -1 means a full buffer held no carriage return, which gives
					// 500 here and stops loading.
					if(arrToCpy == src.length) { breakSig = false; }
					if(arrToCpy > 0)
					{
						//copy final token (incomplete line) to remain in stream reader
						byte[] arrFresh = new byte[arrToCpy];
						// newLength - arrFresh.length + 1 works out to lastPos + 1, the first byte
						// not yet consumed.
						int newLength = src.length - 1;
						for(int j = 0; j < arrFresh.length; j++)
						{ arrFresh[j] = src[newLength - arrFresh.length + 1 + j]; }

						//refresh array
						src = new byte[arrSize];
						for(int j = 0; j < arrFresh.length; j++)
						{ src[j] = arrFresh[j]; }

						//refresh parsing index
						arrCounter = arrFresh.length;
					}
					//otherwise just refresh
					else
					{
						// Nothing is left over, including when the buffer ended on a carriage
						// return: lastPos is then 500 and the count -1, and the matching line feed
						// arrives at index 0 of the next buffer.
						arrCounter = 0; src = new byte[arrSize];
					}
				}
			}
		}
		catch(Throwable e) {}
		// Closing runs on both the normal and the failure path, since the catch above swallows
		// every Throwable; a failure to close is ignored.
		try { in.close(); } catch(Exception e) {}

		//clean up
		System.gc(); Mid.game.markProgress();
	}
	//============================================================
}
