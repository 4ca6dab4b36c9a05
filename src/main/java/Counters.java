/**
 * Seven public int counters with no behaviour of their own; callers read and write the fields
 * directly.
 */
public class Counters
{
	public int first;

	public int second;

	public int third;

	public int fourth;

	public int fifth;

	public int sixth;

	public int seventh;
}
