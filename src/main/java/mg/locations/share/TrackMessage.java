package mg.locations.share;

/**
 * Holder for a queued hub message: the sender's and the receiver's numbers and the text.
 */
class  TrackMessage
{
	public TrackMessage  (String _from, String _to , String _text)
	{
		from = _from; to = _to;  text = _text;
	}
	public  String from, to , text;
	}
