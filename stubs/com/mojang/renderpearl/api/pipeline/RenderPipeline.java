// Stand-in for Blaze3D's RenderPipeline: a named way of drawing shapes.
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {
}
