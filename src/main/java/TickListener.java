/**
 * Callback that receives a tick count; implementers supply onTick.
 */
public interface TickListener
{
	public void onTick( int tickCount );
}
