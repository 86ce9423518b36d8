package mg.locations.share;

/**
 * Holder for three strings, kept in the order given.
 */
class  TrackMessage
{
	public TrackMessage  (String _param0, String _param1 , String _param2)
	{
		param0 = _param0; param1 = _param1;  param2 = _param2;
	}
	public  String param0, param1 , param2;
	}
