/*
 * Holds an integer action code; getActionName maps code 0 to "connect" and every other code to an
 * empty string.
 */
package unnamed;

public final class ActionType
{
    public int code = 0;

    public ActionType(int actionCode)
    {
        this.code = actionCode;
    }

    public final String getActionName()
    {
        String actionName = "";
        switch(this.code)
        {
            case 0:
                actionName = "connect";
            break;
            default:
            break;
        }
        return actionName;
    }
}
