package mg.locations.share;

/**
 * Holder for a queued location request: the sender's and the receiver's numbers, in the order given.
 */
class  Message
{
	public Message  (String _param0, String _param1)
	{
		param0 = _param0; param1 = _param1;
	}
	public  String param0, param1;
	}
