/*
 * Converts colon-delimited emoji names such as :smile: in text, either into image spans drawn from
 * drawable resources or into the emoji characters themselves, and strips surrogate and control
 * characters from plain strings. One compiled pattern finds the markers, and the static
 * name-to-character table supplies the character. The hex of that character's first code point
 * also forms the drawable name that getFaceByName resolves by reflection on R.drawable. getEmojis
 * hands out a fixed list of names, while filterEmoji and its two private helpers work on raw
 * chars, apart from the marker code. All members are static and the table is filled once in the
 * static initializer.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.pelvovik.mobile.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具类
 */

public class EmojiUtil {
    /**
     * Log tag shared by every log call in this class.
     */
    private static String TAG = EmojiUtil.class.getSimpleName();

    // :a|b|c|d:格式
    private static final String regex = "eight_ball|a|ab|abc|abcd|accept|aerial_tramway|airplane|alarm_clock|alien|ambulance|anchor|angel|anger|angry|anguished|ant|apple|aquarius|aries|arrow_backward|arrow_double_down|arrow_double_up|arrow_down|arrow_down_small|arrow_forward|arrow_heading_down|arrow_heading_up|arrow_left|arrow_lower_left|arrow_lower_right|arrow_right|arrow_right_hook|arrow_up|arrow_up_down|arrow_up_small|arrow_upper_left|arrow_upper_right|arrows_clockwise|arrows_counterclockwise|art|articulated_lorry|astonished|atm|b|baby|baby_bottle|baby_chick|baby_symbol|baggage_claim|balloon|ballot_box_with_check|bamboo|banana|bangbang|bank|bar_chart|barber|baseball|basketball|bath|bathtub|battery|bear|bee|beer|beers|beetle|beginner|bell|bento|bicyclist|bike|bikini|bird|birthday|black_circle|black_joker|black_nib|black_square|black_square_button|blossom|blowfish|blue_book|blue_car|blue_heart|blush|boar|boat|bomb|book|bookmark|bookmark_tabs|books|boom|boot|bouquet|bow|bowling|bowtie|boy|bread|bride_with_veil|bridge_at_night|briefcase|broken_heart|bug|bulb|bullettrain_front|bullettrain_side|bus|busstop|bust_in_silhouette|busts_in_silhouette|cactus|cake|calendar|calling|camel|camera|cancer|candy|capital_abcd|capricorn|car|card_index|carousel_horse|cat|cat2|cd|chart|chart_with_downwards_trend|chart_with_upwards_trend|checkered_flag|cherries|cherry_blossom|chestnut|chicken|children_crossing|chocolate_bar|christmas_tree|church|cinema|circus_tent|city_sunrise|city_sunset|cl|clap|clapper|clipboard|clock1|clock10|clock1030|clock11|clock1130|clock12|clock1230|clock130|clock2|clock230|clock3|clock330|clock4|clock430|clock5|clock530|clock6|clock630|clock7|clock730|clock8|clock830|clock9|clock930|closed_book|closed_lock_with_key|closed_umbrella|cloud|clubs|cn|cocktail|coffee|cold_sweat|collision|computer|confetti_ball|confounded|confused|congratulations|construction|construction_worker|convenience_store|cookie|cool|cop|copyright|corn|couple|couple_with_heart|couplekiss|cow|cow2|credit_card|crocodile|crossed_flags|crown|cry|crying_cat_face|crystal_ball|cupid|curly_loop|currency_exchange|curry|custard|customs|cyclone|dancer|dancers|dango|dart|dash|date|de|deciduous_tree|department_store|diamond_shape_with_a_dot_inside|diamonds|disappointed|dizzy|dizzy_face|do_not_litter|dog|dog2|dollar|dolls|dolphin|door|doughnut|dragon|dragon_face|dress|dromedary_camel|droplet|dvd|ear|ear_of_rice|earth_africa|earth_americas|earth_asia|egg|eggplant|eight|eight_pointed_black_star|eight_spoked_asterisk|electric_plug|elephant|email|end|envelope|es|euro|european_castle|european_post_office|evergreen_tree|exclamation|expressionless|eyeglasses|eyes|facepunch|factory|fallen_leaf|family|fast_forward|fax|fearful|feelsgood|feet|ferris_wheel|file_folder|finnadie|fire|fire_engine|fireworks|first_quarter_moon|first_quarter_moon_with_face|fish|fish_cake|fishing_pole_and_fish|fist|five|flags|flashlight|floppy_disk|flower_playing_cards|flushed|foggy|football|fork_and_knife|fountain|four|four_leaf_clover|fr|free|fried_shrimp|fries|frog|frowning|fuelpump|full_moon|full_moon_with_face|game_die|gb|gem|gemini|ghost|gift|gift_heart|girl|globe_with_meridians|goat|goberserk|godmode|golf|grapes|green_apple|green_book|green_heart|grey_exclamation|grey_question|grimacing|grin|grinning|guardsman|guitar|gun|haircut|hamburger|hammer|hamster|hand|handbag|hankey|hash|hatched_chick|hatching_chick|headphones|hear_no_evil|heart|heart_decoration|heart_eyes|heart_eyes_cat|heartbeat|heartpulse|hearts|heavy_check_mark|heavy_division_sign|heavy_dollar_sign|heavy_exclamation_mark|heavy_minus_sign|heavy_multiplication_x|heavy_plus_sign|helicopter|herb|hibiscus|high_brightness|high_heel|hocho|honey_pot|honeybee|horse|horse_racing|hospital|hotel|hotsprings|hourglass|hourglass_flowing_sand|house|house_with_garden|hurtrealbad|hushed|ice_cream|icecream|id|ideograph_advantage|imp|inbox_tray|incoming_envelope|information_desk_person|information_source|innocent|interrobang|iphone|it|izakaya_lantern|jack_o_lantern|japan|japanese_castle|japanese_goblin|japanese_ogre|jeans|joy|joy_cat|jp|key|keycap_ten|kimono|kiss|kissing|kissing_cat|kissing_closed_eyes|kissing_face|kissing_heart|kissing_smiling_eyes|koala|koko|kr|large_blue_circle|large_blue_diamond|large_orange_diamond|last_quarter_moon|last_quarter_moon_with_face|laughing|leaves|ledger|left_luggage|left_right_arrow|leftwards_arrow_with_hook|lemon|leo|leopard|libra|light_rail|link|lips|lipstick|lock|lock_with_ink_pen|lollipop|loop|loudspeaker|love_hotel|love_letter|low_brightness|m|mag|mag_right|mahjong|mailbox|mailbox_closed|mailbox_with_mail|mailbox_with_no_mail|man|man_with_gua_pi_mao|man_with_turban|mans_shoe|maple_leaf|mask|massage|meat_on_bone|mega|melon|memo|mens|metal|metro|microphone|microscope|milky_way|minibus|minidisc|mobile_phone_off|money_with_wings|moneybag|monkey|monkey_face|monorail|moon|mortar_board|mount_fuji|mountain_bicyclist|mountain_cableway|mountain_railway|mouse|mouse2|movie_camera|moyai|muscle|mushroom|musical_keyboard|musical_note|musical_score|mute|nail_care|name_badge|neckbeard|necktie|negative_squared_cross_mark|neutral_face|new_moon|new_moon_with_face|newspaper|ng|nine|no_bell|no_bicycles|no_entry|no_entry_sign|no_good|no_mobile_phones|no_mouth|no_pedestrians|no_smoking|nose|notebook|notebook_with_decorative_cover|notes|nut_and_bolt|o|o2|ocean|octocat|octopus|oden|office|ok|ok_hand|ok_woman|older_man|older_woman|on|oncoming_automobile|oncoming_bus|oncoming_police_car|oncoming_taxi|one|open_file_folder|open_hands|open_mouth|ophiuchus|orange_book|outbox_tray|ox|page_facing_up|page_with_curl|pager|palm_tree|panda_face|paperclip|parking|part_alternation_mark|partly_sunny|passport_control|paw_prints|peach|pear|pencil|pencil2|penguin|pensive|performing_arts|persevere|person_frowning|person_with_blond_hair|person_with_pouting_face|phone|pig|pig2|pig_nose|pill|pineapple|pisces|pizza|plus1|point_down|point_left|point_right|point_up|point_up_2|police_car|poodle|poop|post_office|postal_horn|postbox|potable_water|pouch|poultry_leg|pound|pouting_cat|pray|princess|punch|purple_heart|purse|pushpin|put_litter_in_its_place|question|rabbit|rabbit2|racehorse|radio|radio_button|rage|rage1|rage2|rage3|rage4|railway_car|rainbow|raised_hand|raised_hands|ram|ramen|rat|recycle|red_car|red_circle|registered|relaxed|relieved|repeat|repeat_one|restroom|revolving_hearts|rewind|ribbon|rice|rice_ball|rice_cracker|rice_scene|ring|rocket|roller_coaster|rooster|rose|rotating_light|round_pushpin|rowboat|ru|rugby_football|runner|running|running_shirt_with_sash|sa|sagittarius|sailboat|sake|sandal|santa|satellite|satisfied|saxophone|school|school_satchel|scissors|scorpius|scream|scream_cat|scroll|seat|secret|see_no_evil|seedling|seven|shaved_ice|sheep|shell|ship|shipit|shirt|shit|shoe|shower|signal_strength|six|six_pointed_star|ski|skull|sleeping|sleepy|slot_machine|small_blue_diamond|small_orange_diamond|small_red_triangle|small_red_triangle_down|smile|smile_cat|smiley|smiley_cat|smiling_imp|smirk|smirk_cat|smoking|snail|snake|snowboarder|snowflake|snowman|sob|soccer|soon|sos|sound|space_invader|spades|spaghetti|sparkler|sparkles|sparkling_heart|speak_no_evil|speaker|speech_balloon|speedboat|squirrel|star|star2|stars|station|statue_of_liberty|steam_locomotive|stew|straight_ruler|strawberry|stuck_out_tongue|stuck_out_tongue_closed_eyes|stuck_out_tongue_winking_eye|sun_with_face|sunflower|sunglasses|sunny|sunrise|sunrise_over_mountains|surfer|sushi|suspect|suspension_railway|sweat|sweat_drops|sweat_smile|sweet_potato|swimmer|symbols|syringe|tada|tanabata_tree|tangerine|taurus|taxi|tea|telephone|telephone_receiver|telescope|tennis|tent|thought_balloon|three|thumbsdown|thumbsup|ticket|tiger|tiger2|tired_face|tm|toilet|tokyo_tower|tomato|tongue|top|tophat|tractor|traffic_light|train|train2|tram|triangular_flag_on_post|triangular_ruler|trident|triumph|trolleybus|trollface|trophy|tropical_drink|tropical_fish|truck|trumpet|tshirt|tulip|turtle|tv|twisted_rightwards_arrows|two|two_hearts|two_men_holding_hands|two_women_holding_hands|u5272|u5408|u55b6|u6307|u6708|u6709|u6e80|u7121|u7533|u7981|u7a7a|uk|umbrella|unamused|underage|unlock|up|us|v|vertical_traffic_light|vhs|vibration_mode|video_camera|video_game|violin|virgo|volcano|vs|walking|waning_crescent_moon|waning_gibbous_moon|warning|watch|water_buffalo|watermelon|wave|wavy_dash|waxing_crescent_moon|waxing_gibbous_moon|wc|weary|wedding|whale|whale2|wheelchair|white_check_mark|white_circle|white_flower|white_square|white_square_button|wind_chime|wine_glass|wink|wink2|wolf|woman|womans_clothes|womans_hat|womens|worried|wrench|x|yellow_heart|yen|yum|zap|zero|zzz";

    //表情转换表
    static Map<String, String> iconMap = new HashMap<String, String>();
    static {
        // Keys are a subset of the names in the pattern; a name that matches the pattern but has
        // no key here gets no image span in toEmji and is deleted by toRealEmoji. Values are
        // UTF-16 strings, most of them a surrogate pair that encodes one code point above 0xFFFF.
        // Several keys share one value, for example bowtie, grimacing, grin and neckbeard, so they
        // resolve to the same drawable.
        iconMap.put("angry", "\uD83D\uDE20");
        iconMap.put("anguished", "\uD83D\uDE27");
        iconMap.put("astonished", "\uD83D\uDE32");
        iconMap.put("blush", "\uD83D\uDE0A");
        iconMap.put("bowtie", "\uD83D\uDE01");
        iconMap.put("clap", "\uD83D\uDC4F");
        iconMap.put("cold_sweat", "\uD83D\uDE30");
        iconMap.put("confounded", "\uD83D\uDE16");
        iconMap.put("confused", "\uD83D\uDE15");
        iconMap.put("cry", "\uD83D\uDE25");
        iconMap.put("disappointed", "\uD83D\uDE1E");
        iconMap.put("expressionless", "\uD83D\uDE11");
        iconMap.put("facepunch", "\uD83D\uDC4A");
        iconMap.put("fearful", "\uD83D\uDE28");
        // A single BMP char, so codePointAt(0) is 0x270A and toEmji looks up the drawable
        // emoji_270a; filterEmoji keeps this char because it is not a surrogate.
        iconMap.put("fist", "\u270A");
        iconMap.put("flushed", "\uD83D\uDE33");
        iconMap.put("frowning", "\uD83D\uDE26");
        iconMap.put("grimacing", "\uD83D\uDE01");
        iconMap.put("grin", "\uD83D\uDE01");
        iconMap.put("grinning", "\uD83D\uDE00");
        iconMap.put("hand", "\uD83D\uDC4B");
        iconMap.put("heart_eyes", "\uD83D\uDE0D");
        iconMap.put("hushed", "\uD83D\uDE2F");
        iconMap.put("joy", "\uD83D\uDE02");
        iconMap.put("kissing", "\uD83D\uDE17");
        iconMap.put("kissing_closed_eyes", "\uD83D\uDE1A");
        iconMap.put("kissing_heart", "\uD83D\uDE18");
        iconMap.put("kissing_smiling_eyes", "\uD83D\uDE19");
        iconMap.put("laughing", "\uD83D\uDE06");
        iconMap.put("neckbeard", "\uD83D\uDE01");
        iconMap.put("ok_hand", "\uD83D\uDC4C");
        iconMap.put("open_hands", "\uD83D\uDC50");
        iconMap.put("open_mouth", "\uD83D\uDE2E");
        iconMap.put("pensive", "\uD83D\uDE14");
        iconMap.put("persevere", "\uD83D\uDE23");
        iconMap.put("point_down", "\uD83D\uDC47");
        iconMap.put("point_left", "\uD83D\uDC48");
        iconMap.put("point_right", "\uD83D\uDC49");
        iconMap.put("point_up", "\uD83D\uDC46");
        iconMap.put("point_up_2", "\uD83D\uDC46");
        iconMap.put("pray", "\uD83D\uDE47");
        iconMap.put("punch", "\uD83D\uDC4A");
        iconMap.put("rage", "\uD83D\uDE21");
        iconMap.put("raised_hand", "\uD83D\uDE4B");
        iconMap.put("raised_hands", "\uD83D\uDE4C");
        iconMap.put("relaxed", "\uD83D\uDE0C");
        iconMap.put("relieved", "\uD83D\uDE25");
        iconMap.put("satisfied", "\uD83D\uDE0C");
        iconMap.put("scream", "\uD83D\uDE31");
        iconMap.put("sleeping", "\uD83D\uDE34");
        iconMap.put("smile", "\uD83D\uDE04");
        iconMap.put("smiley", "\uD83D\uDE03");
        iconMap.put("smirk", "\uD83D\uDE0F");
        iconMap.put("sob", "\uD83D\uDE2D");
        iconMap.put("stuck_out_tongue", "\uD83D\uDE1B");
        iconMap.put("stuck_out_tongue_closed_eyes", "\uD83D\uDE1D");
        iconMap.put("stuck_out_tongue_winking_eye", "\uD83D\uDE1C");
        iconMap.put("sweat", "\uD83D\uDE13");
        iconMap.put("sweat_smile", "\uD83D\uDE05");
        iconMap.put("thumbsdown", "\uD83D\uDC4E");
        iconMap.put("thumbsup", "\uD83D\uDC4D");
        iconMap.put("tired_face", "\uD83D\uDE29");
        iconMap.put("unamused", "\uD83D\uDE12");
        // Two chars, a base char plus the variation selector U+FE0F; toEmji reads only the first
        // code point, so the drawable name ignores the selector.
        iconMap.put("v", "\u270C\uFE0F");
        iconMap.put("wave", "\uD83D\uDC4B");
        iconMap.put("weary", "\uD83D\uDE29");
        iconMap.put("wink", "\uD83D\uDE09");

    }

    /**
     * Group 1 holds the bare name and group 0 the whole marker with both colons. Because the
     * alternation must be followed by a colon, backtracking picks the right entry even where a
     * shorter name is listed first: for :abc: the a branch fails at the next colon check and abc
     * then succeeds. Matching is case-sensitive, so :Smile: is not a marker.
     */
    private static final Pattern emojiP = Pattern.compile(":(" + regex + "):");

    /**
     * 为文本中的 :name: 表情标记设置span
     *
     * @param origin 需要转换的字符串
     */
    public static Spanned toEmji(CharSequence origin, Context c) {
        // The builder copies the text and receives the spans; it is also the returned object.
        SpannableStringBuilder sBuilder = new SpannableStringBuilder(origin);

        // The matcher scans the original sequence, not the builder; setSpan never changes the
        // characters, so start and end indices from the matcher stay valid for the builder.
        Matcher matcher = emojiP.matcher(origin);
        while (matcher.find()) {
            L.d(TAG, matcher.group() + "start index:" + matcher.start() + " end index:" + matcher.end());
            L.d(TAG, "replace ");
            // The image span covers the whole marker, colons included, and the text itself stays
            // unchanged. With SPAN_EXCLUSIVE_INCLUSIVE, text typed right after the closing colon
            // extends the span, while text inserted before the opening colon does not. A marker
            // with no emoji_<hex> drawable gets no span and shows as text.
            String emoji = iconMap.get(matcher.group(1));
            // Worked case: for :smile: the table value's first code point is turned into
            // lower-case hex with no leading zeros and prefixed with emoji_, and getFaceByName
            // looks up that field name. A name missing from the table skips the reflection lookup
            // and yields 0.
            int face = emoji == null ? 0 : getFaceByName("emoji_" + Integer.toHexString(emoji.codePointAt(0)));
            if (face != 0)
                sBuilder.setSpan(new ImageSpan(c, face), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        }

        // The result is the mutable builder itself, typed as Spanned.
        return sBuilder;
    }

    /**
     * Returns a String with each recognised marker replaced by its table value, or removed when
     * the name has no table entry; text that does not match the pattern, such as :foo:, is left as
     * it is.
     */
    public static CharSequence toRealEmoji(String origin) {

        // The matcher keeps the original string even after origin is reassigned below, so find()
        // walks the unmodified input and the replacements cannot disturb the scan.
        Matcher matcher = emojiP.matcher(origin);
        while (matcher.find()) {
            String es = matcher.group(1);
            String emoji = iconMap.get(es);
            String target = ":" + es + ":";
            // String.replace is literal and replaces every occurrence, so the first :smile: found
            // rewrites all of them; later matches of the same marker then replace nothing.
            origin = origin.replace(target, ((emoji == null) ? "" : emoji));
        }

        // Returns the input object unchanged when no marker is found.
        return origin;
    }

    /**
     * 根据名称获取drawable资源id，找不到时返回0
     *
     * @param name
     * @return
     */
    public synchronized static int getFaceByName(String name) {
        // Zero is the "not found" result; Android never assigns 0 as a resource id.
        int value = 0;
        // Each static int field of the generated R.drawable class holds a drawable resource id,
        // named after the resource file.
        Class<R.drawable> cls = R.drawable.class;
        Field field;
        try {
            field = cls.getDeclaredField(name);
            // The field is static, so the instance argument is null.
            value = field.getInt(null);
            L.d(TAG, "获取" + name + "的id为" + value);
        } catch (Exception e) {
            Log.e(TAG, "获取" + name + "的id出错");
        }

        return value;
    }

    /**
     * Names are returned in the order written, not the pattern's order.
     */
    public static List<String> getEmojis() {

        // Arrays.asList wraps the split array in a fixed-size list: set works, but add and remove
        // throw UnsupportedOperationException, so callers must copy it before resizing. Each call
        // splits the string again and returns a new list.
        return Arrays.asList("bowtie|smile|laughing|blush|smiley|relaxed|smirk|heart_eyes|kissing_heart|kissing_closed_eyes|flushed|relieved|satisfied|grin|wink|stuck_out_tongue_winking_eye|stuck_out_tongue_closed_eyes|grinning|kissing|kissing_smiling_eyes|stuck_out_tongue|sleeping|worried|frowning|anguished|open_mouth|grimacing|confused|hushed|expressionless|unamused|sweat_smile|sweat|weary|pensive|disappointed|confounded|fearful|cold_sweat|persevere|cry|sob|joy|astonished|scream|neckbeard|tired_face|angry|rage|thumbsup|thumbsdown|ok_hand|punch|fist|v|wave|hand|raised_hand|open_hands|point_up|point_down|point_left|point_right|raised_hands|pray|point_up_2|clap".split("\\|"));

    }

    // 不在普通文本字符范围内的字符视为表情字符
    private static boolean isEmojiCharacter(char codePoint) {
        // The check is on a single UTF-16 char. It returns true for control chars other than tab,
        // newline and carriage return (0x01 to 0x08, 0x0B, 0x0C, 0x0E to 0x1F), for every
        // surrogate unit 0xD800 to 0xDFFF, and for 0xFFFE and 0xFFFF. Both halves of a
        // surrogate-pair emoji are therefore flagged, while BMP symbols are not.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
    }

    /**
     * Stops at the first flagged char; a null source throws NullPointerException from length().
     */
    private static boolean containsEmoji(String source) {
        // An empty string skips the loop and returns false.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (isEmojiCharacter(codePoint)) {
                //判断到了这里表明，确认有表情字符
                return true;
            }
        }
        return false;
    }

    public static String filterEmoji(String source) {

        // The pre-scan returns the original object at once when nothing needs removing, so no
        // builder is allocated.
        if (containsEmoji(source)) {
            // The builder is created only once the first char to keep is found.
            StringBuilder buf = null;

            int len = source.length();

            for (int i = 0; i < len; i++) {
                char codePoint = source.charAt(i);

                if (!isEmojiCharacter(codePoint)) {
                    if (buf == null) {
                        // Capacity is the full input length, the most it can ever hold.
                        buf = new StringBuilder(source.length());
                    }

                    buf.append(codePoint);
                }
            }

            // buf stays null only when every char was flagged, for example a string made only of
            // surrogate pairs, and then the result is the empty string.
            if (buf == null) {
                return "";
            } else {
                if (buf.length() == len) {//这里的意义在于尽可能少的toString，因为会重新生成字符串
                    return source;
                } else {
                    return buf.toString();
                }
            }

        } else {
            return source;
        }
    }

}
