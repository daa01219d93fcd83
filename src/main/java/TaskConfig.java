public class TaskConfig
{
    public static TextLabel[] tasks;
    public static int mainCount;
    public static int subCount;
    public static void loadTasks()
    {
        String text = GameScreen.display.readResourceText("/option/task.txt");
        int index = text.indexOf("@count");
        index = text.indexOf("=", index);
        // Each value runs from after "=" up to the next CRLF, so the file must use CRLF line
        // endings.
        int count = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));
        tasks = new TextLabel[count];
        index = text.indexOf("@maincount", index);
        index = text.indexOf("=", index);
        mainCount = Integer.parseInt(text.substring(index + 1, text.indexOf("\r\n", index)));
        subCount = count - mainCount;
        // The first mainCount tasks are visible and the rest start hidden.
        boolean full = true;
        for (int i = 0; i < count; i++)
        {
            if (mainCount == i)
                full = false;
            index = text.indexOf("@task", index);
            index = text.indexOf("=", index);
            // Task and sw fields end at "|"; the search index keeps moving forward, so the fields
            // must appear in file order.
            String strTask = text.substring(index + 1, text.indexOf("|", index));
            index = text.indexOf("@sw", index);
            index = text.indexOf("=", index);
            int sw = Integer.parseInt(text.substring(index + 1, text.indexOf("|", index)));
            int[] bound = null;
            // An "@km" entry belongs to this task only if it comes before the next "@task" or no
            // task follows, so a bounds line is never taken from a later task.
            if (text.indexOf("@km", index) != -1 && text.indexOf("@km", index) < text.indexOf("@task", index) || text.indexOf("@km", index) != -1 && text.indexOf("@task", index) == -1)
            {
                index = text.indexOf("@km=", index);
                // Skipping 4 characters steps over "@km=".
                bound = GraphicsUtil.parseIntList(text.substring(index + 4, text.indexOf("|", index)), 2);
            }
            tasks[i] = new TextLabel();
            tasks[i].x = i;
            tasks[i].visible = full;
            tasks[i].focused = false;
            tasks[i].text = strTask;
            // The x field holds the task index and the y field holds the sw value.
            tasks[i].y = sw;
            tasks[i].bounds = bound;
        }
    }
}
