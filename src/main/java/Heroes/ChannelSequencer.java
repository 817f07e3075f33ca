/*
 * Plays one message as a dialogue split between a top and a bottom text box, advanced by one
 * step() call per frame. initPlayers creates and sets up both boxes and must run before setup,
 * which writes their styles and rewinds the sequence. step() loads the message and cuts it at each
 * "%S" marker. It shows the pieces in alternating boxes, starting with the bottom one, and waits
 * for each box to report done. After the last piece it sets bit 16, which isFinished reports. A
 * messageId of 0 makes step and update do nothing.
 */
package Heroes;

import sony20.Clock;
import sony20.CompressedStore;
import sony20.RenderContext;

final class ChannelSequencer {
    int messageId;
    int step;
    int repeat;
    String segment;
    /**
     * Bits 1 and 2 mark the top and bottom boxes as shown, so step() keeps drawing them; bit 16
     * marks the whole message as played.
     */
    int flags;
    /**
     * Index of the box showing the current piece: 0 is the top box, 1 the bottom box.
     */
    int channel;
    int height;
    HeroTextBox[] players;
    String text;
    int width;
    /**
     * Search start in text for the next marker; it becomes -1 once the last piece has been taken.
     */
    int position;

    ChannelSequencer() {
        this.players = new HeroTextBox[2];
    }

    final void setup(int messageId, int channel1Style, int channel2Style) {
        this.step = 0;
        this.position = 0;
        this.messageId = messageId;
        this.flags = 0;
        this.players[0].style = channel1Style;
        this.players[1].style = channel2Style;
    }

    final void update() {
        if (this.messageId == 0) {
            return;
        }
        this.players[0].updateFlags();
        this.players[1].updateFlags();
    }

    final void initPlayers(RenderContext ctx, ImageBank images, Clock clock, CompressedStore loader, ActScriptRunner runner, GameData game) {
        for (int i = 0; i < 2; i++) {
            this.players[i] = new HeroTextBox();
            this.players[i].setup(ctx, images, clock, loader, runner, game);
        }
        this.width = RenderContext.clipWidth;
        this.height = RenderContext.clipHeight;
    }

    final void step() {
        int indexOf;
        int y;
        if (this.messageId == 0) {
            return;
        }
        int i = 0;
        switch (this.step) {
            case 0:
                this.text = this.players[0].loadMessage(this.messageId);
                this.position = 0;
                this.channel = 1;
                this.step++;
                break;
            // Example: "A%SB" yields "A" with position 3, then "B" with position -1, which later
            // stops the cycle in case 2.
            case 1:
                // The message is split at each "%S" marker, alternating between the two boxes.
                if ((indexOf = this.text.indexOf("%S", this.position)) >= 0) {
                    this.segment = this.text.substring(this.position, indexOf);
                    this.position = indexOf + 2;
                } else {
                    this.segment = this.text.substring(this.position, this.text.length());
                    this.position = indexOf;
                }
                // The top box sits at y 0 and the bottom one 48 pixels above the clip bottom, and
                // each gets its own flag set.
                if (this.channel == 0) {
                    y = 0;
                    i = 834;
                } else {
                    y = this.height - 48;
                    i = 538;
                }
                // The first piece on a box goes through setText; later pieces reuse the box,
                // swapping in the text and rewinding its line and character position.
                if (this.players[this.channel].text == null) {
                    this.players[this.channel].setText(this.segment, 0, y, 0, y, 0, this.width, 48, 0L, i);
                } else {
                    this.players[this.channel].text = this.segment;
                    this.players[this.channel].lineStart = 0;
                    this.players[this.channel].charPos = 0;
                    this.players[this.channel].flags = i;
                }
                if (this.channel == 0) {
                    this.flags |= 1;
                } else {
                    this.flags |= 2;
                }
                this.step++;
                break;
            case 2:
                // Waits until the box has both of these flag bits set, then either finishes or
                // switches boxes and pauses before the next piece.
                if ((this.players[this.channel].flags & 268435456) != 0 && (this.players[this.channel].flags & 134217728) != 0) {
                    if (this.position < 0) {
                        this.step++;
                        this.flags |= 16;
                    } else {
                        this.channel++;
                        this.channel &= 1;
                        this.step = 4;
                        // Case 4 counts this down once per call, so the next piece starts on the
                        // fifth call.
                        this.repeat = 5;
                    }
                    break;
                }
                break;
            // Drops the strings and finishes both boxes; step 10 has no case, so later calls only
            // draw.
            case 3:
                this.text = null;
                this.segment = null;
                for (i = 0; i < 2; i++) {
                    this.players[i].finish();
                }
                this.step = 10;
                break;
            case 4:
                this.repeat--;
                if (this.repeat == 0) {
                    this.step = 1;
                    break;
                }
                break;
            default:
                break;
        }
        // Drawing runs on every call after the state change, for each box shown so far.
        if ((this.flags & 1) != 0) {
            this.players[0].draw();
        }
        if ((this.flags & 2) != 0) {
            this.players[1].draw();
        }
    }

    final boolean isFinished() {
        if ((this.flags & 16) != 0) {
            return true;
        }
        return false;
    }
}
