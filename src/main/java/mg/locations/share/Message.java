package mg.locations.share;

/**
 * Holder for a queued location request: the sender's and the receiver's numbers, in the order given.
 */
class  Message
{
	public Message  (String _from, String _to)
	{
		from = _from; to = _to;
	}
	public  String from, to;
	}
