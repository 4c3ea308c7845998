package com.mivorio.dev822360.app1056216;

final class TrackInfoDocumentListener implements HtmlFetchTask.DocumentListener 
{
	final Audio612862 audio;
	final AudioItem item;

	TrackInfoDocumentListener(Audio612862 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onDocumentParsed(ShoutcastInfo info) 
    {
    	audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String urlString, int code) 
    {
    	// Only a server without a status page records the URL. Other failures leave lastFailedHtml
    	// as it was.
    	switch (code) {
    		case HtmlFetchTask.HTTP_ERROR: 
    		case HtmlFetchTask.NOT_A_STATUS_PAGE: 
    			audio.lastFailedHtml = urlString;
    			break;
    	}
    }
}
