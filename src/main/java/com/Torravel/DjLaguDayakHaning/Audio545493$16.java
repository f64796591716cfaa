/*
 * Receives the stream metadata result for one audio item. A result goes to the owner's
 * showTrackInfo together with that item. A failure code of -1 or -3 stores the raw metadata text
 * in the owner's lastBadHtml, and codes -2, 0 and any others are ignored.
 */
package com.Torravel.DjLaguDayakHaning;

    final class Audio545493$16 implements StreamMetadataTask.DialogListener {
		final Audio545493 owner;
		final AudioItem item;
		
		Audio545493$16(Audio545493 audio, AudioItem audioItem) {
			owner = audio;
			this.item = audioItem;
		}
		
        @Override
        public final void onResult(StreamMetadata streamMetadata) {
            owner.showTrackInfo(item, streamMetadata);
        }

        @Override
        public final void onFailure(String rawMetadata, int resultCode) {
            switch (resultCode) {
                case -3:
                case -1:
                    owner.lastBadHtml = rawMetadata;
                    break;
                case -2:
                case 0:
                	break;
            }
        }
    }
