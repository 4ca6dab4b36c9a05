/**
 * The game's texts and level table. Escapes: \c1.. pick a colour of the text's style, \hp \sp
 * \mh \c show the HP, SP, max HP and coin icons. Guide and tip lines are not wrapped, so each
 * stays within the screen width.
 */
public final class GameText {

    private GameText() {
    }

    /** Help pages, line by line. */
    public static final String[][] guideSections = {
        {"\\c1Управление", "4, 6 - шаг влево, вправо", "2 - прыжок вперёд", "1, 3 - прыжок влево, вправо", "5 - удар", "8 - стойка", "0 - особый приём"},
        {"\\c1Бой", "Удары подряд дают серию.", "Двойное 4 или 6 - рывок.", "Особый приём тратит \\sp", "и бьёт всех врагов", "на экране."},
        {"\\c1Находки", "\\hp - одна жизнь", "\\sp - одна сила", "\\mh - больше жизней", "\\c - монеты", "Лишнее станет монетами."},
        {"\\c1Камни", "У камня сохранения", "нажмите 5, чтобы", "записать игру.", "Выход ведёт дальше."},
    };

    /** The about screen, line by line. */
    public static final String[] tipMessages = {
        "\\c1Об игре",
        "Пройдите башню",
        "этаж за этажом",
        "и победите",
        "\\c2её хозяина.",
        "",
        "\\c3Удачи!",
    };

    /** [0] the intro, [1..4] the start of each world, the last one the ending. */
    public static final String[] storyTexts = {
        "Древняя башня проснулась. Тот, кто дойдёт до её вершины, вернёт свет в долину.",
        "Первый ярус. Стражи башни ждут у ворот.",
        "Второй ярус. Здесь камень помнит каждый шаг.",
        "Третий ярус. Воздух гудит от старой силы.",
        "Вершина. Хозяин башни ждёт на своём троне.",
        "Хозяин повержен, и свет вернулся в долину. Спасибо за игру!",
    };

    /** One is shown at each level load. */
    public static final String[] loadingTips = {
        "\\c1Совет:\\c4 подбирайте \\hp, чтобы лечиться.",
        "\\c2Совет:\\c4 \\sp нужна для особого приёма.",
        "\\c3Совет:\\c4 \\c собирайте для покупок.",
        "\\c5Совет:\\c4 \\mh добавляет одну жизнь.",
    };

    public static final String[] worldNames = {
        "Ворота",
        "Залы",
        "Галерея",
        "Вершина",
    };

    /** levelNames[world - 1][level - 1]. */
    public static final String[][] levelNames = {
        {"Двор", "Стена", "Ворота"},
        {"Зал", "Лестница", "Колонны", "Тайный ход"},
        {"Галерея", "Мост", "Окна"},
        {"Трон", "Испытание"},
    };

    /**
     * Every level as {world, level}; the first starts a new game. The first nine form the three
     * groups of the unlock shop; the last one, the bonus fight, keeps no record.
     */
    public static final byte[][] levelTable = {
        {1, 1}, {1, 2}, {1, 3},
        {2, 1}, {2, 2}, {2, 3},
        {3, 1}, {3, 2}, {3, 3},
        {2, 4}, {4, 1}, {4, 2},
    };

    /** Rows of the unlock shop: everything, then each group of levels. */
    public static final String[] mapObjectives = {
        "Вся башня",
        "Ярус 1",
        "Ярус 2",
        "Ярус 3",
    };

    /** Rows of the in-game shop. */
    public static final String[] resourceHints = {
        "Полная жизнь",
        "Полная сила",
        "Полный предел",
    };
}
