package com.mivorio.dev822360.app1056216;

final class Audio612875TrackInfoDocumentListener
    implements HtmlFetchTask.DocumentListener
{

    final AudioItem item;
    final Audio612875 audio;
   
    Audio612875TrackInfoDocumentListener(Audio612875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDocumentParsed(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only the codes for a server without a status page keep the stream's uri in lastBadHtml;
        // any other code leaves it unchanged.
        switch (code) {
            case HtmlFetchTask.NOT_A_STATUS_PAGE: 
            case HtmlFetchTask.HTTP_ERROR: 
            	audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
    
}
