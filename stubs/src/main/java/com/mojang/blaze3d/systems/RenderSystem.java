// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/** Global render state: the model-view stack and matrix, and the shader fog range. */
public class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static float fogStart = Float.MAX_VALUE;
    private static float fogEnd;

    private RenderSystem() {
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Copies the top of the model-view stack into the active model-view matrix. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK.m_85850_().m_252922_());
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }
}
