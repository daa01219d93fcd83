/**
 * Loads task definitions from a text resource into the static tasks array, with the first
 * mainCount entries as main tasks and the rest as side tasks, and serves talks with the task NPC.
 * talk checks the current main task and the accepted side tasks against kill counts with isMet,
 * pays rewards through finish, and assigns or offers new tasks, gathering every message into one
 * dialog. loadTasks must run before talk.
 */
public class TaskConfig
{
    public static TextLabel[] tasks;
    public static int mainCount;
    public static int subCount;
    public static void loadTasks()
    {
        // Each search starts from the previous index, so keys are read in file order; the count
        // values end at the next CRLF.
        String text = GameScreen.display.readResourceText("/option/task.txt");
        int index = text.indexOf("@count");
        index = text.indexOf("=", index);
        int count = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));
        tasks = new TextLabel[count];
        index = text.indexOf("@maincount", index);
        index = text.indexOf("=", index);
        mainCount = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));
        subCount = count - mainCount;
        // Main tasks start visible and side tasks hidden; full turns false once i reaches
        // mainCount.
        boolean full = true;
        for (int i = 0; i < count; i++)
        {
            if (mainCount == i)
                full = false;
            index = text.indexOf("@task", index);
            index = text.indexOf("=", index);
            // The task text and the sw value each run up to the next '|'.
            String strTask = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("@sw", index);
            index = text.indexOf("=", index);
            int sw = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            int[] bound = null;
            // A @km after the current point belongs to this task only if it comes before the next
            // @task or no @task follows; its value is parsed into two ints.
            if (text.indexOf("@km", index) != -1 && text.indexOf("@km", index) < text.indexOf("@task", index) || text.indexOf("@km", index) != -1 && text.indexOf("@task", index) == -1)
            {
                index = text.indexOf("@km=", index);
                bound = GraphicsUtil.parseIntList(text.substring(index + 4, text.indexOf("|", index)), 2);
            }
            tasks[i] = new TextLabel();
            tasks[i].index = i;
            tasks[i].visible = full;
            tasks[i].done = false;
            tasks[i].text = strTask;
            tasks[i].reward = sw;
            tasks[i].killTarget = bound;
        }
    }

    /**
     * The task NPC: finishes the current task and the accepted side tasks (state 1 to 2) whose kill
     * target {monsterType, kills} is met in game.killCounts, each adding its sw to the
     * contribution; gives the next main task when none is current; offers the new side tasks
     * (state 0 to 1).
     */
    public static void talk(GameScreen game)
    {
        PlayerCharacter p = game.player;
        StringBuffer msg = new StringBuffer();
        // Finishing the current task clears it, so the loop below can hand out the next main task
        // in the same talk.
        if (p.currentTask != -1 && isMet(game, tasks[p.currentTask]))
        {
            tasks[p.currentTask].done = true;
            finish(game, tasks[p.currentTask], msg);
            p.currentTask = -1;
        }
        // Takes the first main task not yet done; setting currentTask ends the loop, so at most
        // one is given per talk.
        for (int i = 0; i < mainCount && p.currentTask == -1; i++)
        {
            if (!tasks[i].done)
            {
                p.currentTask = i;
                msg.append("Nhận nhiệm vụ *").append(tasks[i].text).append("/&");
            }
        }
        for (int i = 0; i < subCount; i++)
        {
            // A side task is offered on one talk and can only be completed on a later one, since
            // it moves from 0 to 1 here and from 1 to 2 only when checked.
            if (p.sideTaskStates[i] == 1 && isMet(game, tasks[mainCount + i]))
            {
                p.sideTaskStates[i] = 2;
                finish(game, tasks[mainCount + i], msg);
            }
            else if (p.sideTaskStates[i] == 0)
            {
                p.sideTaskStates[i] = 1;
                msg.append("Nhận nhiệm vụ phụ *").append(tasks[mainCount + i].text).append("/&");
            }
        }
        game.addDialog(msg.length() == 0 ? "Chưa có nhiệm vụ mới" : msg.toString());
    }

    static boolean isMet(GameScreen game, TextLabel task)
    {
        // The first killCounts row of the matching type decides: for target {3, 10}, a row {3, 7}
        // gives false. A task with a target but no matching row is not met, and a task without a
        // target counts as met at once.
        for (int i = 0; task.killTarget != null && i < game.killCounts.length; i++)
        {
            if (game.killCounts[i][0] == task.killTarget[0])
                return game.killCounts[i][1] >= task.killTarget[1];
        }
        return task.killTarget == null;
    }

    static void finish(GameScreen game, TextLabel task, StringBuffer msg)
    {
        game.contribution[0] += task.reward;
        msg.append("Hoàn thành *").append(task.text).append("/ Đóng góp +").append(task.reward).append("&");
    }
}
