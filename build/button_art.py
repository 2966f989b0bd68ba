#!/usr/bin/env python3
"""Draws the placeholder art of the buttons that have no text of their own, once; not part of the build.

Each state of a button is one solid shape in that state's colour with a short word for what the button
does, in black or white, whichever reads better on the colour. A thin transparent edge parts the word
from the shape, so that the word still shows where the code tints the whole drawable in one colour.
Writes PNGs at xhdpi into src/main/res/drawable-xhdpi; the selectors in src/main/res/drawable name them.
Usage: python3 build/button_art.py   (needs Pillow: Debian's python3-pil)
"""
import os

from PIL import Image, ImageDraw, ImageFilter, ImageFont

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src/main/res/drawable-xhdpi')
FONT = os.path.join(ROOT, 'src/main/assets/fonts/dejavusansbold.ttf')
SCALE = 4  # drawn 4 times larger, then scaled down, for smooth edges
PX = 2  # pixels per dp at xhdpi

# The states every button shares, in the selectors' order: name, colour, white 2 dp edge.
STATES = [('pressed', '#FF7043', True), ('focused', '#FFC107', True), ('selected', '#4FC3F7', False)]

# drawable: shape, size in dp, default colour, word
BUTTONS = {
    'back': ('oval', 48, '#607D8B', 'Back'),
    'button_background_width_max': ('oval', 48, '#607D8B', 'Fill'),
    'button_background_width_min': ('oval', 48, '#607D8B', 'Fit'),
    'button_list': ('oval', 48, '#5C6BC0', 'List'),
    'button_lock': ('oval', 48, '#8D6E63', 'Locked'),
    'button_play': ('oval', 48, '#43A047', 'Play'),
    'button_resume': ('oval', 48, '#00897B', 'Resume'),
    'button_unlist': ('oval', 48, '#3949AB', 'Unlist'),
    'cast_off': ('oval', 48, '#78909C', 'Cast'),
    'cast_on': ('oval', 48, '#1E88E5', 'Cast'),
    'close_button': ('oval', 48, '#607D8B', 'Close'),
    'exit_button_left': ('oval', 48, '#607D8B', 'Done'),
    'gyro': ('oval', 48, '#607D8B', 'Reset'),
    'jump_icon': ('oval', 48, '#607D8B', 'Jump'),
    'next_button': ('oval', 48, '#607D8B', 'Next'),
    'now_playing_redirect': ('oval', 48, '#8E24AA', 'Radio'),
    'now_playing_redirect_tv': ('oval', 48, '#8E24AA', 'TV'),
    'pause_button': ('oval', 48, '#E53935', 'Pause'),
    'play_button': ('oval', 48, '#43A047', 'Play'),
    'previous_button': ('oval', 48, '#607D8B', 'Prev'),
    'rewind_button': ('oval', 48, '#607D8B', 'Rewind'),
    'video_back_15': ('oval', 48, '#607D8B', '-15s'),
    'video_contract_button': ('oval', 48, '#607D8B', 'Shrink'),
    'video_expand_button': ('oval', 48, '#607D8B', 'Expand'),
    'video_forward_15': ('oval', 48, '#607D8B', '+15s'),
    'video_minimize_button': ('oval', 48, '#607D8B', 'Mini'),
    'feature_preview': ('rect', 32, '#0288D1', 'Preview'),
    'feature_trash': ('rect', 32, '#D32F2F', 'Delete'),
    'share_icon': ('rect', 32, '#26A69A', 'Share'),
    'social_create_image': ('rect', 32, '#FB8C00', 'Image'),
    'social_create_link': ('rect', 32, '#039BE5', 'Link'),
    'social_create_status': ('rect', 32, '#7CB342', 'Status'),
    'social_create_video': ('rect', 32, '#E53935', 'Video'),
    'ic_close_black_24dp': ('rect', 48, '#212121', 'Close'),  # 24 dp leaves no room for a word
    'ic_replay_black_24dp': ('rect', 48, '#212121', 'Reload'),
}

# The reactions: a ring when not chosen, a solid disc (which the code tints) when chosen.
REACTIONS = {'reaction_like': ('#3D8AF7', 'Like'), 'reaction_laugh': ('#F7C23D', 'Laugh'),
             'reaction_love': ('#F73D5A', 'Love')}


def rgb(colour):
    return tuple(int(colour[i:i + 2], 16) for i in (1, 3, 5))


def luminance(colour):
    c = [v / 255 for v in rgb(colour)]
    c = [v / 12.92 if v <= 0.03928 else ((v + 0.055) / 1.055) ** 2.4 for v in c]
    return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2]


def text_colour(colour):
    # WCAG contrast against white (1.05 / (L + 0.05)) and black ((L + 0.05) / 0.05)
    l = luminance(colour)
    return '#FFFFFF' if 1.05 / (l + 0.05) >= (l + 0.05) / 0.05 else '#000000'


def fitted_font(shape, side, word):
    """The largest font, at most 3/10 of the side, whose word fits inside the shape."""
    room = side / 2 - 4 * PX * SCALE  # less the edge and a margin
    for size in range(int(side * 0.3), 4, -1):
        font = ImageFont.truetype(FONT, size)
        left, top, right, bottom = font.getbbox(word, anchor='mm')
        w, h = (right - left) / 2, (bottom - top) / 2
        if (w * w + h * h <= room * room) if shape == 'oval' else (w <= room and h <= room):
            return font
    raise ValueError('%s does not fit' % word)


def draw(shape, dp, fill, word, edge=False, ring=False):
    side = dp * PX * SCALE
    stroke = 2 * PX * SCALE
    box = [0, 0, side - 1, side - 1]
    inner = [stroke, stroke, side - 1 - stroke, side - 1 - stroke]
    image = Image.new('RGBA', (side, side), (0, 0, 0, 0))
    canvas = ImageDraw.Draw(image)
    figure = canvas.ellipse if shape == 'oval' else canvas.rectangle
    if ring or edge:
        figure(box, fill=fill if ring else '#FFFFFF')
        figure(inner, fill=(0, 0, 0, 0) if ring else fill)
    else:
        figure(box, fill=fill)
    letters = Image.new('L', (side, side), 0)
    ImageDraw.Draw(letters).text((side / 2, side / 2), word, fill=255, anchor='mm',
                                 font=fitted_font(shape, side, word))
    if not ring:
        # the transparent edge around the letters
        parted = letters.filter(ImageFilter.MaxFilter(2 * SCALE - 1))
        alpha = image.getchannel('A')
        alpha.paste(0, mask=parted)
        image.putalpha(alpha)
    image.paste(Image.new('RGBA', (side, side), fill if ring else text_colour(fill)), mask=letters)
    return image.resize((dp * PX, dp * PX), Image.LANCZOS)


def save(image, name):
    # 64 colours keep the files small and the edges smooth
    image.quantize(64, method=Image.Quantize.FASTOCTREE).save(os.path.join(OUT, name + '.png'), optimize=True)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (shape, dp, colour, word) in BUTTONS.items():
        for state, fill, edge in STATES:
            save(draw(shape, dp, fill, word, edge=edge), '%s_%s' % (name, state))
        save(draw(shape, dp, colour, word), name + '_normal')
    for name, (colour, word) in REACTIONS.items():
        save(draw('oval', 32, colour, word, ring=True), name + '_ring')
        save(draw('oval', 32, colour, word), name + '_disc')


if __name__ == '__main__':
    main()
