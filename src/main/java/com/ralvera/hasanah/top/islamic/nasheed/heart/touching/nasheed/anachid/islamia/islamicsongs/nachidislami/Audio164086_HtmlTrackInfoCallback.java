package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Metadata listener tied to one audio item.
 */
final class Audio164086$16 implements HtmlTrackInfoTask.MediaEventListener
{
    final AudioItem val$audioItem;
    final Audio164086 this$0;
    
    @Override
    public final void onTrackInfoReceived(StreamMetadata s)
    {
        this$0.showTrackInfo(val$audioItem, s);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        switch (i)
        {
        default:
            break;

        // Only result codes -3 and -1 keep the HTML, as the activity's pendingHtml. Other codes
        // drop it.
        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }

    Audio164086$16(Audio164086 audio164086, AudioItem audioitem)
    {
        this$0 = audio164086;
        val$audioItem = audioitem;
        
    }
}
