// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: its icon and the items it lists, built when the host builds the tabs. */
public class CreativeModeTab {
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder builder) {
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = builder.tabsBefore;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemStack m_40787_() {
        return this.iconGenerator.get();
    }

    public List<ResourceKey<CreativeModeTab>> tabsBefore() {
        return this.tabsBefore;
    }

    /** Fills the tab from its own generator; BuildCreativeModeTabContentsEvent adds to it after. */
    public void m_269498_(ItemDisplayParameters parameters) {
        this.displayItems.clear();
        this.displayItemsGenerator.m_257865_(parameters, this.displayItems::add);
    }

    /** Where BuildCreativeModeTabContentsEvent puts what its listeners add. */
    public Output contentsOutput() {
        return this.displayItems::add;
    }

    public List<ItemStack> m_261235_() {
        return Collections.unmodifiableList(this.displayItems);
    }

    /** What a tab's items are chosen with; the stand-in has no feature flags or permissions. */
    public record ItemDisplayParameters() {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void m_246342_(ItemStack stack);

        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }

    public static class Builder {
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };
        private List<ResourceKey<CreativeModeTab>> tabsBefore = List.of();

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            this.tabsBefore = List.of(tabs);
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
