/*
 * Holds the GLSL sources for a two-stage draw. The vertex stage passes a full-quad position and
 * texture coordinate straight through. The fragment stage turns each output pixel into a virtual
 * pinhole ray, rotates it, projects it through an equidistant fisheye model onto the source image,
 * and samples an external OES texture there. All per-frame inputs are uniforms, so the caller must
 * set every one before drawing. Pixels whose ray misses the source stay black, and optional
 * rounded-corner clipping and a red warning overlay are applied on top.
 */
package com.raldedex.gcszs.mirror;

/**
 * 鱼眼矫正着色器：把输出（虚拟针孔）像素经「旋转 R · 针孔→角度 · 等距鱼眼投影」
 * 映射到原始鱼眼图 UV，再经纹理矩阵采样外部纹理。
 */
final class FishEyeShader {

    private FishEyeShader() {}

    /**
     * Does no transform of its own: aPosition must already be in clip space and aTexCoord in 0–1,
     * because vTexCoord drives the projection and the corner and warning masks.
     */
    static final String VERTEX =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main(){ gl_Position=aPosition; vTexCoord=aTexCoord; }";

    /**
     * Focal length is chosen so the output width spans tanL+tanR: with width 801 and both tangents
     * 1, focal is 400, so pixel 0 maps to x=-1 and pixel 800 to x=1. The rotated ray's angle theta
     * from the axis scales its xy direction by theta/rho, so image radius grows linearly with
     * angle; rho near zero uses factor 1 to avoid dividing by zero. Rays with z<=0 or UV outside
     * 0–1 stay black. source.x picks one horizontal tile: with 4 tiles, index 2 and uv.x 0.5, it
     * becomes 0.625.
     */
    static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "precision highp float;\n"
                    + "#else\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "uniform mat3 uRotation;\n"
                    + "uniform vec2 uFovTan;\n"
                    + "uniform vec4 uIntrinsics;\n"
                    + "uniform vec2 uOutputSize;\n"
                    + "uniform float uTileIndex;\n"
                    + "uniform float uTileCount;\n"
                    + "uniform float uViewScale;\n"
                    + "uniform float uSourceFlip;\n"
                    + "uniform float uSourceVFlip;\n"
                    + "uniform float uCornerRadius;\n"
                    + "uniform float uWarn;\n"
                    + "uniform float uWarnFill;\n"
                    + "uniform float uOutputAspect;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main(){\n"
                    // 圆角：落在圆角之外的像素直接丢弃
                    + "  if(uCornerRadius>0.0001){\n"
                    + "    float ry=uCornerRadius;\n"
                    + "    float rx=uCornerRadius/max(uOutputAspect,0.0001);\n"
                    + "    vec2 edge=min(vTexCoord,vec2(1.0)-vTexCoord);\n"
                    + "    if(edge.x<rx&&edge.y<ry){\n"
                    + "      vec2 t=vec2((rx-edge.x)/rx,(ry-edge.y)/ry);\n"
                    + "      if(length(t)>1.0) discard;\n"
                    + "    }\n"
                    + "  }\n"
                    + "  vec2 outUv=vTexCoord;\n"
                    + "  if(uSourceFlip>0.5) outUv.x=1.0-outUv.x;\n"
                    + "  vec2 pixel=vec2(outUv.x,1.0-outUv.y)*uOutputSize-0.5;\n"
                    + "  float tanL=uFovTan.x*uViewScale;\n"
                    + "  float tanR=uFovTan.y*uViewScale;\n"
                    + "  float focal=max(uOutputSize.x-1.0,1.0)/max(tanL+tanR,0.0001);\n"
                    + "  vec3 ray=uRotation*vec3(pixel.x/focal-tanL,(pixel.y-(uOutputSize.y-1.0)*0.5)/focal,1.0);\n"
                    + "  float rho=length(ray.xy);\n"
                    + "  float theta=atan(rho,ray.z);\n"
                    + "  vec2 uv=uIntrinsics.zw+uIntrinsics.xy*ray.xy*(rho>0.000001?theta/rho:1.0);\n"
                    + "  vec4 color=vec4(0.0,0.0,0.0,1.0);\n"
                    + "  if(ray.z>0.0&&uv.x>=0.0&&uv.x<=1.0&&uv.y>=0.0&&uv.y<=1.0){\n"
                    + "    float vy=uSourceVFlip>0.5?1.0-uv.y:uv.y;\n"
                    + "    vec2 source=vec2((uTileIndex+uv.x)/max(uTileCount,1.0),vy);\n"
                    + "    color=texture2D(uTexture,(uTexMatrix*vec4(source,0.0,1.0)).xy);\n"
                    + "  }\n"
                    // 碰撞预警：按圆角矩形 SDF 从边框向内叠加红色
                    + "  if(uWarn>0.001){\n"
                    + "    float r=max(uCornerRadius,0.0);\n"
                    + "    vec2 halfSize=vec2(uOutputAspect*0.5,0.5);\n"
                    + "    vec2 p=vec2(vTexCoord.x*uOutputAspect,vTexCoord.y);\n"
                    + "    vec2 q=abs(p-halfSize)-(halfSize-vec2(r));\n"
                    + "    float sdf=length(max(q,0.0))+min(max(q.x,q.y),0.0)-r;\n"
                    + "    float d=-sdf;\n"
                    + "    float band=1.0-smoothstep(0.010,0.030,d);\n"
                    + "    float level=min(1.0,band*0.92+uWarnFill);\n"
                    + "    color.rgb=mix(color.rgb,vec3(1.0,0.18,0.2),level*uWarn);\n"
                    + "  }\n"
                    + "  gl_FragColor=vec4(color.rgb,1.0);\n"
                    + "}";
}
