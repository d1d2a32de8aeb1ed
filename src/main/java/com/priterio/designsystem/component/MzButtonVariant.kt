/*
 * Selects which background, ink and border combination MzButton draws.
 */
package com.priterio.designsystem.component

enum class MzButtonVariant { Primary, Ghost, GhostBrand }
