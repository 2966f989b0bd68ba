package com.prinorix.utils;

import com.prinorix.entity.Audio;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Character;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.Markup;
import com.prinorix.entity.News;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.CueRequest;
import com.prinorix.entity.cues.Interaction;
import com.prinorix.entity.cues.Poll;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.entity.cues.Product;
import com.prinorix.entity.cues.ProductOffering;
import com.prinorix.entity.cues.ad.AdOpVideo;
import com.prinorix.entity.cues.ad.AdStatic;
import com.prinorix.entity.cues.ad.AdVast;
import com.prinorix.entity.cues.ad.AdVideo;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Notification;
import com.prinorix.entity.social.Post;

/**
 * Visitor over the concrete content types; each object calls the visit for its own class. Every
 * visit does nothing by default, so a visitor overrides only the types it handles.
 */
public interface CodesObjectVisitor {

    default void visit(Audio audio) {}

    default void visit(Avatar avatar) {}

    default void visit(Book book) {}

    default void visit(CODESPlaylist playlist) {}

    default void visit(Character character) {}

    default void visit(Collection collection) {}

    default void visit(Game game) {}

    default void visit(Markup markup) {}

    default void visit(News news) {}

    default void visit(RadioStation station) {}

    default void visit(RadioTrack track) {}

    default void visit(Show show) {}

    default void visit(UserInfo userInfo) {}

    default void visit(Video video) {}

    default void visit(Cue cue) {}

    default void visit(CueRequest request) {}

    default void visit(Interaction interaction) {}

    default void visit(Poll poll) {}

    default void visit(PollChoice choice) {}

    default void visit(Product product) {}

    default void visit(ProductOffering offering) {}

    default void visit(AdOpVideo ad) {}

    default void visit(AdStatic ad) {}

    default void visit(AdVast ad) {}

    default void visit(AdVideo ad) {}

    default void visit(Message message) {}

    default void visit(CODESCategory category) {}

    default void visit(Comment comment) {}

    default void visit(HashTag hashTag) {}

    default void visit(Image image) {}

    default void visit(Link link) {}

    default void visit(Notification notification) {}

    default void visit(Post post) {}
}
