/**
 * Runs on its own thread, passing the prompt page's activation state to
 * ActivationScreen.dispatchCommand about every 20 ms until the page's running flag is false.
 */
class UpdateLoop
implements Runnable
{

    public void run()
    {
        while( ActivationScreen.getPromptPage(screen).running)
        {
        	ActivationScreen.dispatchCommand(screen, 
        			ActivationScreen.getPromptPage(screen).isActivated());
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException interruptedexception) { }
        }

    }

    UpdateLoop(ActivationScreen testc)
    {
        screen = testc;
    }

    private final ActivationScreen screen;
}
