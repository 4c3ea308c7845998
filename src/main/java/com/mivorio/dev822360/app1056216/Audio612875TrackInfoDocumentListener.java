package com.mivorio.dev822360.app1056216;

// Referenced classes of package com.mivorio.dev822360.app1056216:
//            Audio612875, AudioItem

final class Audio612875$16
    implements HtmlFetchTask.DocumentListener
{

    final AudioItem item;
    final Audio612875 audio;
   
    Audio612875$16(Audio612875 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onDocumentParsed(ShoutcastInfo shoutcastinfo) {
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the failing HTML in lastBadHtml; any other code leaves it
        // unchanged.
        switch (i) {
            case -1: 
            case -3: 
            	audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
    
}
