/*
 * Adds a "Tunnely" button at the end of class_442's init that opens TunnelyJoinScreen, passing the
 * current screen as its parent.
 */
package org.braretec.tunnelyP2p.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyP2p.gui.TunnelyJoinScreen;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
    protected TitleScreenMixin(class_2561 title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Clamp placement into visible area so it doesn't fall off-screen
        int margin = 6;
        int bottomSafe = 24; // leave space from bottom
        int btnH = 20;
        // Compute a reasonable width based on label length
        int labelWidth = this.field_22793.method_1727("Tunnely") + 20; // padding
        int btnW = Math.max(80, Math.min(160, labelWidth));
        int x = Math.max(margin, this.field_22789 - margin - btnW);
        int y = Math.max(margin, this.field_22790 - margin - bottomSafe - btnH);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Tunnely"),
                (b) -> class_310.method_1551().method_1507(new TunnelyJoinScreen(this)))
                .method_46434(x, y, btnW, btnH).method_46431());
    }
}
